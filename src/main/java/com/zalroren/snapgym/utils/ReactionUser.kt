/*
 * One user's profile fields paired with the emoji they reacted with.
 */
package com.zalroren.snapgym.utils

data class ReactionUser(
    val uid: String,
    val username: String,
    val displayName: String,
    val profileImage: String,
    val emoji: String
)
