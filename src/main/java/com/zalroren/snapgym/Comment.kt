package com.zalroren.snapgym

/**
 * Every field has a default and is a var, so the class has a no-argument constructor and can be
 * filled field by field.
 */
data class Comment(
    var commentId: String = "",
    var postId: String = "",
    var uid: String = "",
    var username: String = "",
    var profileImageUrl: String = "",
    var text: String = "",
    var timestamp: Long = 0,
    var isEdited: Boolean = false,
    var likes: Int = 0,
    var likedUsers: ArrayList<String> = arrayListOf(),
    var parentCommentId: String = "" // Reference to the main comment if this is a reply
)
