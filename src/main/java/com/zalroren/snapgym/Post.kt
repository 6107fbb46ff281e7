/*
 * Holds one post's data as mutable properties that can be read and changed after construction.
 */
package com.zalroren.snapgym

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for an empty
 * Post.
 */
data class Post(
    var postId: String = "",
    var username: String = "",
    var email: String = "",
    var caption: String = "",
    var imageUrl: String = "",
    var date: String = "",
    var uid: String = "",
    var timestamp: Long = 0L,
    var likes: Int = 0,
    var comments: ArrayList<String> = ArrayList(),
    var likedUsers: ArrayList<String> = ArrayList(),
    var reactions: HashMap<String, String> = HashMap(),
    var privacy: String = "public",
    var mediaUrls: ArrayList<String> = ArrayList(),
    var isVideo: Boolean = false,
    var userStreak: Int = 0
)
