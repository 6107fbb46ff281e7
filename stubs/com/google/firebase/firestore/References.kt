// Stand-in for Cloud Firestore (in memory, for the process): references to collections and
// documents. Paths nest as in the real store, e.g. "users/{uid}/notifications/{id}".
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class CollectionReference internal constructor(firestore: FirebaseFirestore, internal val path: String) :
    Query(firestore, { it == path }) {

    val id: String get() = path.substringAfterLast('/')

    // A new document with a generated 20-character id; nothing is stored until it is written.
    fun document() = document(FirebaseFirestore.newId())

    // No segment-count check here; real Firestore throws when a document path has an odd number of
    // segments.
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val write = Write(ref.path, encodeFields(data))
        return task { firestore.write(listOf(write)); ref }
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    // A missing document is a success whose snapshot does not exist.
    fun get(): Task<DocumentSnapshot> = task { firestore.read(this) }

    // Replaces the whole document with a Map's entries or an object's properties.
    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write(path, encodeFields(data))))

    // Changes only the given fields; fails with NOT_FOUND when the document does not exist.
    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write(path, encodeFields(data), isUpdate = true)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2) { it[0] as String to it[1] })

    fun delete(): Task<Void> = firestore.commit(listOf(Write(path, null)))
}
