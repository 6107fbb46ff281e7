package com.zalroren.snapgym

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * The mention list sits inside a bottom sheet, which would take a vertical drag for itself and
 * slide down. Asking the parents not to intercept on down and move leaves the scroll to the list.
 */
class MentionsTouchListener : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                rv.parent.requestDisallowInterceptTouchEvent(true)
        }
        // Nothing is consumed here, so the list still scrolls and its rows still get clicks.
        return false
    }

    /**
     * Nothing is intercepted, so no event is delivered here.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    /**
     * Requests from children are ignored. This listener makes its own request on every down and
     * move.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
