/*
 * Immutable record pairing one user's profile details with their reaction emoji.
 */
package com.zalroren.snapgym

data class ReactionUser(
    val uid: String,
    val username: String,
    val displayName: String,
    val profileImage: String,
    val emoji: String
)
