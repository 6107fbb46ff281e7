// Stand-in for Cloud Firestore (in memory, for the process): the error a failed call reports.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /**
     * Only NOT_FOUND here.
     */
    enum class Code { NOT_FOUND }
}
