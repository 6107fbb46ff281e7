/*
 * Keeps a process-wide map of users keyed by uid, whose getters return the cached field or the
 * caller's fallback.
 */
package com.zalroren.snapgym

object UserCache {
    val globalUsers = hashMapOf<String, User>()
    
    var profileUpdateTimestamp: Long = System.currentTimeMillis()

    fun getUsername(uid: String, fallback: String): String {
        return globalUsers[uid]?.username ?: fallback
    }

    /**
     * An empty cached image also yields the fallback, and a null fallback becomes an empty string.
     */
    fun getProfileImage(uid: String, fallback: String?): String {
        val img = globalUsers[uid]?.profileImage
        if (!img.isNullOrEmpty()) return img
        return fallback ?: ""
    }
}
