// Stand-in for Firebase Authentication's AuthResult: the user a sign-in or sign-up ended with.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
