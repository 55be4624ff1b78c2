package fi.selbenix.common.extensions

/** Merges the maps into one; the lists of a key found in several maps are joined in order. */
fun <K, V> Iterable<Map<K, List<V>>>.flatten(): Map<K, List<V>> {
    val result = LinkedHashMap<K, MutableList<V>>()
    for (map in this) {
        for ((key, values) in map) {
            result.getOrPut(key) { mutableListOf() }.addAll(values)
        }
    }
    return result
}

/** Merges the maps into one; for a key found in several maps, the value of the last one wins. */
@JvmName("flattenMaps")
fun <K, V> Iterable<Map<K, V>>.flatten(): Map<K, V> {
    val result = LinkedHashMap<K, V>()
    for (map in this) {
        result.putAll(map)
    }
    return result
}
