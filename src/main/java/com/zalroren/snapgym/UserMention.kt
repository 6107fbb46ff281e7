/*
 * Bundles a user's uid, username and profile image string as one value.
 */
package com.zalroren.snapgym

data class UserMention(
    val uid: String,
    val username: String,
    val profileImage: String
)
