package com.zalroren.snapgym

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Result of the post report request. OkHttp calls this on its own thread, so the toast is posted
 * to the main thread.
 */
class ReportCallback(private val context: Context) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        showToast("Failed to send report")
    }

    override fun onResponse(call: Call, response: Response) {
        // Only a 2xx answer counts as sent.
        val sent = response.isSuccessful
        // The status was already read and the body is not needed. Closing it releases the
        // connection.
        response.body?.close()
        showToast(if (sent) "Report sent. Thank you!" else "Failed to send report")
    }

    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            // Uses the context given to the constructor, which is held until the posted toast
            // runs.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
