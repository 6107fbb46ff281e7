/*
 * Shows a red "No Internet Connection" banner at the top of whichever activity is in the
 * foreground while no internet-capable network is up. onCreate reads the starting connectivity
 * state and registers a network callback. That callback updates the shared isConnected flag and
 * posts show or hide calls to the main looper. The lifecycle callbacks track the resumed activity:
 * on resume the banner is added without animation if offline, and on pause it is removed at once.
 * The banner is therefore rebuilt for each activity, and the view fields are only touched on the
 * main thread.
 */
package com.zalroren.snapgym

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zalroren.snapgym.utils.ThemeHelper

class SnapGymApp : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Set on resume and cleared on pause only when the pausing activity is this one, so a pause
     * from any other activity leaves it in place.
     */
    private var currentActivity: Activity? = null
    private var noInternetView: View? = null
    /**
     * Starts true, so nothing is shown until a check or callback reports otherwise.
     */
    @Volatile private var isConnected = true

    override fun onCreate() {
        super.onCreate()
        
        ThemeHelper.applyTheme(this)

        registerActivityLifecycleCallbacks(this)
        startNetworkMonitoring()
    }

    private fun startNetworkMonitoring() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Initial check
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // A null capabilities result, such as when there is no active network, counts as offline.
        isConnected =
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        // Only networks with the internet capability are matched, so onAvailable and onLost below
        // fire only for those.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Callbacks arrive on a binder thread, so view work is posted to the main looper; the flag
        // itself is written off the main thread, hence volatile.
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            // Networks with internet now up; the device is offline only once the last one is lost.
            private val networks = HashSet<Network>()

            override fun onAvailable(network: Network) {
                networks.add(network)
                isConnected = true
                Handler(Looper.getMainLooper()).post {
                    hideNoInternetOverlay()
                }
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                // Example: with both Wi-Fi and cellular up, losing Wi-Fi leaves cellular in the
                // set, so the flag and banner stay unchanged.
                if (networks.isNotEmpty()) return
                isConnected = false
                Handler(Looper.getMainLooper()).post {
                    showNoInternetOverlay(animate = true)
                }
            }
        })
    }

    private fun showNoInternetOverlay(animate: Boolean) {
        // With no resumed activity nothing is drawn, but the flag is already false, so the next
        // onActivityResumed adds the banner.
        val activity = currentActivity ?: return
        // At most one banner exists at a time; repeated onLost calls while it is showing do
        // nothing, and one that is sliding out slides back in.
        noInternetView?.let { it.animate().translationY(0f).setDuration(300).start(); return }

        // The banner goes into the window's decor view, above the activity's own content, which is
        // why FrameLayout params are used.
        val rootView = activity.window.decorView as ViewGroup
        noInternetView = TextView(activity).apply {
            text = "No Internet Connection"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#E53935"))
            gravity = Gravity.CENTER
            textSize = 14f
            // Padding is in raw pixels, while the top margin below is scaled by density.
            setPadding(0, 16, 0, 16)
            elevation = 100f
            setTypeface(null, android.graphics.Typeface.BOLD)

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.TOP
            
            // A 35dp margin converted to pixels; at density 3.0 it is 105 px.
            params.topMargin = (35 * activity.resources.displayMetrics.density).toInt()
            layoutParams = params
        }

        rootView.addView(noInternetView)

        // Animated only when the connection has just dropped; on resume it appears in place so
        // switching screens does not replay the slide.
        if (animate) {
            noInternetView?.translationY = -200f
            noInternetView?.animate()
                ?.translationY(0f)
                ?.setDuration(300)
                ?.start()
        }
    }

    private fun hideNoInternetOverlay() {
        val view = noInternetView ?: return
        // The parent is captured now so the end action removes the banner from the view it was on
        // when hiding began.
        val parent = view.parent as? ViewGroup

        view.animate()
            .translationY(-200f)
            .setDuration(300)
            .withEndAction {
                parent?.removeView(view)
                // Only after removal does the field clear, and only while it still holds this
                // banner; a show request during the slide-out cancels this action instead.
                if (noInternetView === view) noInternetView = null
            }
            .start()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        if (!isConnected) {
            showNoInternetOverlay(animate = false)
        }
    }
    override fun onActivityPaused(activity: Activity) {
        if (currentActivity == activity) {
            // Removed immediately, not animated, so the banner does not stay on the leaving
            // activity; clearing the field lets the next resume build a fresh one.
            noInternetView?.let {
                val parent = it.parent as? ViewGroup
                parent?.removeView(it)
                noInternetView = null
            }
            currentActivity = null
        }
    }
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
