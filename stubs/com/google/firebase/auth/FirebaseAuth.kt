// Stand-in for Firebase Authentication's FirebaseAuth: e-mail/password and Google accounts, kept
// in memory for the process.
//
// A Google credential carries the id token that the Google sign-in stand-in returns: an unsigned
// JWT, "<header>.<payload>.<signature>", each part base64url without padding. The header is
// {"alg":"none","typ":"JWT"}, the signature part is empty, and the payload is JSON with
//   "sub"   the Google account's stable id (the same person always signs in with the same sub),
//   "email" its e-mail address,
//   "name"  its display name.
// e.g. eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.<base64url of {"sub":"1","email":"a@b.c","name":"A"}>.
// Only sub and email are read here. The first sign-in with a sub makes the account (or, as
// Firebase does for an e-mail nobody verified, takes over the password account with that e-mail);
// later ones sign into the same uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    private val users = ArrayList<FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Any password is accepted; real Firebase refuses one under six characters with
     * FirebaseAuthWeakPasswordException.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        if (findByEmail(email) != null) {
            throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
        }
        val user = FirebaseUser(newUid(), email)
        user.password = password
        users.add(user)
        user
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        passwordUser(email, password)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = result {
        userFor(credential)
    }

    // Nothing is sent; only an unknown e-mail is refused.
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (findByEmail(email) == null) Tasks.forException(noSuchUser()) else Tasks.forResult(null)

    fun signOut() {
        currentUser = null
    }

    private fun result(signIn: () -> FirebaseUser): Task<AuthResult> = try {
        val user = signIn()
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    internal fun userFor(credential: AuthCredential): FirebaseUser = when (credential) {
        is EmailAuthCredential -> passwordUser(credential.email, credential.password)
        is GoogleAuthCredential -> googleUser(credential.idToken)
    }

    /**
     * Failures are plain FirebaseAuthException here, where real Firebase throws its invalid-user
     * or invalid-credentials subclasses.
     */
    private fun passwordUser(email: String, password: String): FirebaseUser {
        val user = findByEmail(email) ?: throw noSuchUser()
        if (user.password != password) {
            throw FirebaseAuthException("The password is invalid or the user does not have a password.")
        }
        return user
    }

    private fun googleUser(idToken: String?): FirebaseUser {
        val claims = try {
            val payload = idToken!!.split('.')[1]
            JSONObject(String(java.util.Base64.getUrlDecoder().decode(payload)))
        } catch (e: Exception) {
            throw FirebaseAuthException("The supplied auth credential is malformed or has expired.")
        }
        val sub = claims.optString("sub")
        val email = claims.optString("email").ifEmpty { null }
        if (sub.isEmpty()) throw FirebaseAuthException("The supplied auth credential is malformed or has expired.")

        users.find { it.googleSub == sub }?.let { return it }
        val user = email?.let { findByEmail(it) } ?: FirebaseUser(newUid(), email).also { users.add(it) }
        user.googleSub = sub
        user.password = null
        user.providerId = GoogleAuthProvider.PROVIDER_ID
        return user
    }

    internal fun remove(user: FirebaseUser) {
        users.remove(user)
        if (currentUser === user) currentUser = null
    }

    private fun findByEmail(email: String) = users.find { it.email.equals(email, ignoreCase = true) }

    private fun noSuchUser() =
        FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted.")

    // Firebase uids are 28 random letters and digits.
    private fun newUid(): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..28).map { chars.random() }.joinToString("")
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
