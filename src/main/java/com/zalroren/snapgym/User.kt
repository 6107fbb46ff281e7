/*
 * Profile record whose every field defaults to an empty string, so it can be constructed with no
 * arguments.
 */
package com.zalroren.snapgym

data class User(
    var uid: String = "",
    var username: String = "",
    var email: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var profileImage: String = "",
    var fcmToken: String = "",
    var bio: String = "",
    var mood: String = "",
    var instagram: String = "",
    var linkedin: String = "",
    var twitter: String = "",
    var facebook: String = "",
) {
    /**
     * Example: first "Ana" and empty last gives "Ana " trimmed to "Ana"; both empty falls back to
     * username.
     */
    val fullName: String
        get() = if (firstName.isEmpty() && lastName.isEmpty()) {
            username
        } else {
            "$firstName $lastName".trim()
        }
}
