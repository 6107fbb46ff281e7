// Stand-in for Cloud Firestore (in memory, for the process): batched writes and transactions,
// both applied all at once or not at all.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Any) = apply { writes.add(Write(documentRef.path, encodeFields(data))) }

    fun update(documentRef: DocumentReference, field: String, value: Any?) =
        apply { writes.add(Write(documentRef.path, encodeFields(mapOf(field to value)), isUpdate = true)) }

    fun delete(documentRef: DocumentReference) = apply { writes.add(Write(documentRef.path, null)) }

    // Fails with NOT_FOUND, changing nothing, when an update targets a missing document.
    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    /**
     * Allowed after writes here; real Firestore requires every read before the first write.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.read(documentRef)

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply {
        writes.add(Write(documentRef.path, encodeFields(data), isUpdate = true))
    }
}
