// Stand-in for Firebase Authentication's FirebaseUser and UserInfo: a signed-in account of the
// in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    internal var password: String? = null
    internal var googleSub: String? = null
    internal var providerId = EmailAuthProvider.PROVIDER_ID

    // As in Firebase: index 0 is the "firebase" entry, index 1 the provider signed in with.
    val providerData: List<UserInfo>
        get() = listOf(UserInfo("firebase"), UserInfo(providerId))

    fun reauthenticate(credential: AuthCredential): Task<Void> = try {
        if (FirebaseAuth.getInstance().userFor(credential) !== this) {
            throw FirebaseAuthException("The supplied credentials do not correspond to the previously signed in user.")
        }
        Tasks.forResult(null)
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    /**
     * Always succeeds; Firebase can demand a recent sign-in or refuse a weak password.
     */
    fun updatePassword(password: String): Task<Void> {
        this.password = password
        return Tasks.forResult(null)
    }

    // Removes the account; it is signed out if it was the current user.
    fun delete(): Task<Void> {
        FirebaseAuth.getInstance().remove(this)
        return Tasks.forResult(null)
    }
}

class UserInfo internal constructor(val providerId: String)
