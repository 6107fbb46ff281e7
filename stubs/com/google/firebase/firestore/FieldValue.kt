// Stand-in for Cloud Firestore (in memory, for the process): values that are worked out from the
// field's current value when the write is applied.
package com.google.firebase.firestore

import java.util.Date

abstract class FieldValue private constructor() {
    internal abstract fun applyTo(old: Any?): Any?

    companion object {
        // Appends each element the array does not hold yet; a missing or non-array field becomes
        // an array of the elements.
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            val added = elements.map(::encode)
            override fun applyTo(old: Any?) = ArrayList((old as? List<*>).orEmpty()).apply {
                for (element in added) if (element !in this) add(element)
            }
        }

        // Removes every occurrence of the elements; a missing or non-array field becomes [].
        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = object : FieldValue() {
            val removed = elements.map(::encode)
            override fun applyTo(old: Any?) = (old as? List<*>).orEmpty().filter { it !in removed }
        }

        // Adds to a number; a missing or non-numeric field becomes the operand.
        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun applyTo(old: Any?): Any = when (old) {
                is Long -> old + l
                is Double -> old + l
                else -> l
            }
        }

        // Stored as a java.util.Date of the moment the write is applied.
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Real Firestore reads this back as a Timestamp, not a Date.
            override fun applyTo(old: Any?) = Date()
        }
    }
}
