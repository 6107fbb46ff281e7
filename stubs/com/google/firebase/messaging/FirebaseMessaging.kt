// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this install's registration token,
// made up at random on first use and kept for the process until deleteToken().
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    private var installToken: String? = null

    val token: Task<String>
        get() = Tasks.forResult(installToken ?: newToken().also { installToken = it })

    // The next token asked for is a new one.
    fun deleteToken(): Task<Void> {
        installToken = null
        return Tasks.forResult(null)
    }

    // Shaped like an FCM token: an instance id, ':' and a long random part.
    private fun newToken(): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '-' + '_'
        fun part(length: Int) = (1..length).map { chars.random() }.joinToString("")
        return part(22) + ":APA91b" + part(134)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
