package com.zalroren.snapgym

/**
 * Every field has a default so the class also has a no-argument constructor, and missing values
 * start empty, zero or false.
 */
data class Notification(
    var notificationId: String = "",
    var type: String = "",
    var senderUid: String = "",     // primary actor
    var receiverUid: String = "",   // who receives this notification
    var postId: String = "",        // for post-related notifications
    var text: String = "",
    var timestamp: Long = 0L,
    var isRead: Boolean = false,
    var aggregatedUsers: ArrayList<String> = ArrayList()
)
