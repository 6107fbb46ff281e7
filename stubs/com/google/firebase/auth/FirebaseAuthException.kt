// Stand-in for Firebase Authentication's exceptions: FirebaseAuthException and
// FirebaseAuthUserCollisionException (an e-mail that another account already uses).
package com.google.firebase.auth

/**
 * Has no error code, unlike Firebase's.
 */
open class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)
