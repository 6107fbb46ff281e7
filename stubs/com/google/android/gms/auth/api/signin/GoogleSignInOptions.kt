// Stand-in for Google sign-in's GoogleSignInOptions: what a sign-in asks for (here only the
// server client id that the id token is requested for; the chooser always gives the e-mail).
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        /**
         * Unlike the real builder, adds no scope.
         */
        fun requestEmail() = this

        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}
