package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap

/** Values that several components (e.g. event loggers) read and write under shared keys. */
class SharedStateStorage {
    private val values = ConcurrentHashMap<String, Any>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
