package fi.selbenix.common.utils

import java.util.concurrent.ConcurrentHashMap

/** Process-wide values kept under a key while some flow (e.g. a login) is in progress. */
object TemporaryObjectHolder {
    private val values = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun setValue(key: String, value: Any) {
        values[key] = value
    }

    @JvmStatic
    fun removeValue(key: String): Any? = values.remove(key)

    @JvmStatic
    fun hasValue(key: String): Boolean = values.containsKey(key)
}
