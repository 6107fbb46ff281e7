// Stand-in for Cloud Firestore (in memory, for the process): the store itself, its entry points
// and the writes that change it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import kotlin.random.Random

class FirebaseFirestore private constructor() {
    // Every document by its full path, e.g. "users/u1/notifications/n1"; a collection is the set
    // of documents whose path minus the last segment is the collection's path.
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = ArrayList<Watcher>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    // Every collection with this id, at any depth.
    fun collectionGroup(collectionId: String) = Query(this, { it.substringAfterLast('/') == collectionId })

    fun batch() = WriteBatch(this)

    // The store stays locked while the function runs, so no other write can interleave and the
    // function runs exactly once.
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = task {
        // The function runs on the caller's thread here; the real client runs it on a background
        // thread and may retry it.
        synchronized(this) {
            val transaction = Transaction(this)
            updateFunction.apply(transaction).also { write(transaction.writes) }
        }
    }

    internal fun read(ref: DocumentReference): DocumentSnapshot = synchronized(this) {
        DocumentSnapshot(ref, documents[ref.path]?.let(::copyFields))
    }

    // The documents whose collection path passes inScope, ordered by path.
    internal fun documentsIn(inScope: (String) -> Boolean): List<QueryDocumentSnapshot> = synchronized(this) {
        documents.filterKeys { inScope(it.substringBeforeLast('/')) }.toSortedMap()
            .map { (path, fields) -> QueryDocumentSnapshot(DocumentReference(this, path), copyFields(fields)) }
    }

    internal fun commit(writes: List<Write>): Task<Void> = task { write(writes); null }

    // All writes apply, or none: an update of a missing document throws before anything changes.
    internal fun write(writes: List<Write>) = synchronized(this) {
        val staged = HashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            staged[write.path] = write.applyTo(if (write.path in staged) staged[write.path] else documents[write.path])
        }
        for ((path, fields) in staged) {
            if (fields == null) documents.remove(path) else documents[path] = fields
        }
        watchers.forEach { it.refresh() }
    }

    internal fun watch(watcher: Watcher) = synchronized(this) {
        watchers.add(watcher)
        watcher.refresh()
    }

    internal fun unwatch(watcher: Watcher) = synchronized(this) { watchers.remove(watcher) }

    companion object {
        private val instance = FirebaseFirestore()
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic
        fun getInstance() = instance

        internal fun newId() = String(CharArray(20) { ID_CHARS[Random.nextInt(ID_CHARS.length)] })
    }
}

// One change to one document: fields to set (isUpdate false), fields to merge into an existing
// document (isUpdate true), or a delete (fields null). Values are already encoded; FieldValues are
// resolved against the document's current values when the write is applied.
internal class Write(val path: String, private val fields: Map<String, Any?>?, private val isUpdate: Boolean = false) {
    fun applyTo(old: Map<String, Any?>?): Map<String, Any?>? {
        if (fields == null) return null
        if (isUpdate && old == null) {
            throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        val result = HashMap(if (isUpdate) old!! else emptyMap())
        // A dotted name such as "a.b" stays one literal field here; real Firestore's update treats
        // it as a nested path.
        for ((name, value) in fields) result[name] = if (value is FieldValue) value.applyTo(result[name]) else value
        return result
    }
}

// Runs the work at once; the Task's listeners still run on the main thread, as the real client's do.
internal fun <T> task(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    try {
        source.setResult(work())
    } catch (e: Exception) {
        source.setException(e)
    }
    return source.task
}
