/*
 * Two config shapes: version 1 lists access entitlements, version 2 carries none.
 */
package fi.selbenix.maggio.library.news

sealed class NewsAccessConfig {
    data class Version1(val accessEntitlements: List<String>) : NewsAccessConfig()
    object Version2 : NewsAccessConfig()
}
