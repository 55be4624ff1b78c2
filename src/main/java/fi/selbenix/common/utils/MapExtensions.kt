/*
 * Looks up a value by key, ignoring case; the first matching key wins.
 */
package fi.selbenix.common.utils

public fun <T> Map<String, T>.getCaseInsensitive(key: String): T? {
    val actualKey = keys.firstOrNull { it.equals(key, ignoreCase = true) }
    return actualKey?.let {
        this[actualKey]
    }
}
