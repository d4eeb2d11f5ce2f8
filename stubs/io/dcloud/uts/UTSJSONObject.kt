// Stand-in for the uni-app host runtime's UTSJSONObject: a JS object as keys and values.
package io.dcloud.uts

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? {
        return values[key]
    }

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }
}
