// Stand-in for Cloud Firestore (in memory, for the process): how values go into and come out of
// the store. Whole numbers are kept as Long, decimals as Double, lists and maps as fresh copies,
// and other objects as maps of their JavaBean properties (Kotlin's isRead is stored as "read").
package com.google.firebase.firestore

import java.lang.reflect.Modifier
import java.util.Date

@Suppress("UNCHECKED_CAST")
internal fun encodeFields(data: Any) = encode(data) as Map<String, Any?>

internal fun encode(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is FieldValue -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Date(value.time)
    is Map<*, *> -> value.entries.associate { it.key as String to encode(it.value) }
    is List<*> -> value.map(::encode)
    else -> beanToMap(value)
}

// Every getX(), and isX() returning boolean, except getClass().
private fun beanToMap(bean: Any): Map<String, Any?> {
    // Public fields and annotations such as @Exclude and @PropertyName are ignored here, unlike
    // Firestore's class mapper.
    val fields = HashMap<String, Any?>()
    for (getter in bean.javaClass.methods) {
        if (getter.parameterCount != 0 || Modifier.isStatic(getter.modifiers) || getter.name == "getClass") continue
        val name = when {
            getter.name.startsWith("get") -> getter.name.removePrefix("get")
            getter.name.startsWith("is") && getter.returnType == Boolean::class.java -> getter.name.removePrefix("is")
            else -> continue
        }
        if (name.isNotEmpty()) fields[name.replaceFirstChar { it.lowercase() }] = encode(getter.invoke(bean))
    }
    return fields
}

@Suppress("UNCHECKED_CAST")
internal fun copyFields(fields: Map<String, Any?>) = copyValue(fields) as HashMap<String, Any?>

internal fun copyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(HashMap()) { it.key to copyValue(it.value) }
    is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    is Date -> Date(value.time)
    else -> value
}

// Made with the no-argument constructor; each setX(value) whose name is in the document is called,
// with Long turned into Int where the property is an Int. Other fields are ignored.
internal fun <T> toBean(fields: Map<String, Any?>, type: Class<T>): T {
    // Public fields are not set here, unlike Firestore's class mapper.
    val bean = type.getDeclaredConstructor().newInstance()
    for (setter in type.methods) {
        if (!setter.name.startsWith("set") || setter.name.length == 3 || setter.parameterCount != 1) continue
        val name = setter.name.removePrefix("set").replaceFirstChar { it.lowercase() }
        if (fields.containsKey(name)) setter.invoke(bean, fromStored(fields[name], setter.parameterTypes[0]))
    }
    return bean
}

private fun fromStored(value: Any?, type: Class<*>): Any? = when (type) {
    Int::class.java, Int::class.javaObjectType -> (value as Number?)?.toInt()
    Long::class.java, Long::class.javaObjectType -> (value as Number?)?.toLong()
    Double::class.java, Double::class.javaObjectType -> (value as Number?)?.toDouble()
    else -> copyValue(value)
}
