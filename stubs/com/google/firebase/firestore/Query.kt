// Stand-in for Cloud Firestore (in memory, for the process): queries over a collection or a
// collection group, and snapshot listeners on them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val inScope: (collectionPath: String) -> Boolean,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val after: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = encode(value)
        // A Long never equals a Double here, so 1 misses a stored 1.0, which real Firestore
        // matches.
        return copy(filter = { it.get(field) == wanted })
    }

    // Only FieldPath.documentId() exists, so the values are document ids.
    fun whereIn(fieldPath: FieldPath, values: List<Any>) = copy(filter = { it.id in values })

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = encode(value)
        return copy(filter = { (it.get(field) as? List<*>)?.contains(wanted) == true })
    }

    // Documents without the field are left out, as in the real store.
    fun orderBy(field: String, direction: Direction) = copy(order = field to direction)

    fun limit(limit: Long) = copy(limit = limit)

    fun startAfter(snapshot: DocumentSnapshot) = copy(after = snapshot)

    fun get(): Task<QuerySnapshot> = task { run() }

    // Answers at once and again after every write that changes the result, on the main thread.
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Watcher(this, listener).also { firestore.watch(it) }

    internal fun run(): QuerySnapshot {
        var documents = firestore.documentsIn(inScope)
            .filter { doc -> filters.all { it(doc) } && orders.all { doc.fields!!.containsKey(it.first) } }
            .sortedWith(::compare)
        if (after != null) documents = documents.filter { compare(it, after) > 0 }
        if (limit != null) documents = documents.take(limit.toInt())
        return QuerySnapshot(documents)
    }

    private fun copy(
        filter: ((DocumentSnapshot) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long? = this.limit,
        after: DocumentSnapshot? = this.after
    ) = Query(firestore, inScope, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, after)

    // By the ordered fields, then by path in the direction of the last one, as the real store
    // breaks ties by document key.
    private fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        for ((field, direction) in orders) {
            val result = compareStored(a.get(field), b.get(field))
            if (result != 0) return if (direction == Direction.DESCENDING) -result else result
        }
        val result = a.reference.path.compareTo(b.reference.path)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -result else result
    }

    /**
     * Values of different types throw here; real Firestore orders them by type (null, booleans,
     * numbers, timestamps, strings, ...).
     */
    @Suppress("UNCHECKED_CAST")
    private fun compareStored(a: Any?, b: Any?): Int = when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
    }
}

class FieldPath private constructor() {
    companion object {
        private val DOCUMENT_ID = FieldPath()

        @JvmStatic
        fun documentId() = DOCUMENT_ID
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

// A query's listener: refresh() runs under the store's lock after each write and posts the new
// result when it differs from the last one posted.
internal class Watcher(private val query: Query, private val listener: EventListener<QuerySnapshot>) : ListenerRegistration {
    private var last: List<Pair<String, Map<String, Any?>?>>? = null
    @Volatile
    private var active = true

    fun refresh() {
        val snapshot = query.run()
        val content = snapshot.documents.map { it.reference.path to it.fields }
        if (content == last) return
        last = content
        Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snapshot, null) }
    }

    override fun remove() {
        active = false
        query.firestore.unwatch(this)
    }
}
