package fi.selbenix.maggio.library.entitlements

/**
 * What a purchase or restore was about, for telling the user: the product ids it covered and the
 * texts the paywall gave to override the app's own (keyed by text name, e.g. "title", "message").
 */
data class InAppPurchaseDescriptions(
    val productIdentifiers: List<String> = emptyList(),
    val textOverrides: Map<String, String> = emptyMap(),
) {
    fun text(key: String): String? = textOverrides[key]?.takeIf { it.isNotBlank() }
}
