// Stand-in for Firebase Authentication's credentials: AuthCredential, EmailAuthProvider and
// GoogleAuthProvider (see FirebaseAuth.kt for the Google id token's format).
package com.google.firebase.auth

sealed class AuthCredential

class EmailAuthCredential internal constructor(internal val email: String, internal val password: String) : AuthCredential()

class GoogleAuthCredential internal constructor(internal val idToken: String?) : AuthCredential()

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    // The access token is not needed: the id token names the account.
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
