// Stand-in for the uni-app host runtime's JS helpers that the plug-in imports: string methods,
// number comparison and Number.prototype.toString(radix) on values read from a UTSJSONObject.
package io.dcloud.uts

class UTSArray<E>(elements: Collection<E>) : ArrayList<E>(elements) {
    val length: Number
        get() = size
}

fun String.includes(searchString: String): Boolean {
    return contains(searchString)
}

fun String.toLowerCase(): String {
    return lowercase()
}

fun String.split(separator: String): UTSArray<String> {
    return UTSArray((this as CharSequence).split(separator))
}

operator fun Number.compareTo(other: Number): Int {
    return toDouble().compareTo(other.toDouble())
}

/** A whole number without fraction, any other value as its text, an absent value as "". */
fun Any?.toString(radix: Number): String {
    return when (this) {
        null -> ""
        is Number -> if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix.toInt()) else toString()
        else -> toString()
    }
}
