// Stand-in for Google sign-in (play-services-auth): GoogleSignIn, GoogleSignInClient and
// GoogleSignInAccount. There are no Play services here, so the device's account chooser is
// whatever answers the sign-in Intent (a test, or the host):
//   signInIntent has the action "com.google.android.gms.auth.GOOGLE_SIGN_IN" and the extra
//   "serverClientId" (the id given to requestIdToken, if any).
//   The chooser's result Intent carries the picked account as String extras:
//     "idToken"      the id token (format in stubs/com/google/firebase/auth/FirebaseAuth.kt:
//                    unsigned JWT whose payload is base64url JSON with "sub", "email", "name"),
//     "email"        the account's e-mail,
//     "displayName"  the account's name.
// getSignedInAccountFromIntent fails with ApiException 12501 (sign-in cancelled) for no result
// Intent, and 12500 (sign-in failed) for one without an id token.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) return Tasks.forException(ApiException(Status(12501, "Sign in cancelled")))
        val idToken = data.getStringExtra("idToken")
            ?: return Tasks.forException(ApiException(Status(12500, "Sign in failed")))
        return Tasks.forResult(GoogleSignInAccount(idToken, data.getStringExtra("email"), data.getStringExtra("displayName")))
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)

    // No account is remembered between sign-ins, so there is nothing to forget.
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount internal constructor(val idToken: String?, val email: String?, val displayName: String?)
