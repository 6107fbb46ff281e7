// Stand-in for Cloud Firestore (in memory, for the process): what a read returns. A snapshot holds
// its own copy of the document, and every value read from it is copied again.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = fields != null

    /**
     * A dotted name reads one literal field here, not a nested one as in Firestore.
     */
    fun get(field: String): Any? = copyValue(fields?.get(field))

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String) = get(field) as Boolean?

    // Null when the document does not exist.
    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { toBean(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(private val snapshots: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = snapshots

    val isEmpty: Boolean get() = snapshots.isEmpty()

    fun size() = snapshots.size

    override fun iterator() = snapshots.iterator()
}
