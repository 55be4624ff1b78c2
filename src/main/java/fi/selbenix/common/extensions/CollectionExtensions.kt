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
