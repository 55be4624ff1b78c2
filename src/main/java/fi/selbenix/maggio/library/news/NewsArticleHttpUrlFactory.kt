/*
 * Builds local article and mraid.js URLs by ensuring the prefix ends in one slash, then appending
 * the article segment with the publisher id and content hash, each run through
 * LocalAssetUrlParser.encode and then percent-encoded.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri

/**
 * Builds the local URLs of articles under the interception prefix that [prefixProvider] gives
 * (read on every call); [LocalAssetUrlParser] reads them back.
 */
class NewsArticleHttpUrlFactory(private val prefixProvider: () -> String) {

    fun articleUrl(publisherId: String, contentHash: String): String =
        base() + articlePath(publisherId, contentHash) + "/"

    fun mraidUrl(publisherId: String?, contentHash: String?, injectionContextGuid: String?): String {
        // Unless both ids are given, the URL has no article part, so mraid.js is addressed right
        // under the prefix.
        val article = if (publisherId != null && contentHash != null) articlePath(publisherId, contentHash) + "/" else ""
        val context = injectionContextGuid?.let {
            LocalAssetUrlParser.INJECTION_CONTEXT_PREFIX + Uri.encode(LocalAssetUrlParser.encode(it)) + "/"
        } ?: ""
        return base() + article + context + LocalAssetUrlParser.MRAID_FILE
    }

    private fun articlePath(publisherId: String, contentHash: String): String =
        LocalAssetUrlParser.ARTICLE_SEGMENT + "/" +
            Uri.encode(LocalAssetUrlParser.encode(publisherId)) + "/" +
            Uri.encode(LocalAssetUrlParser.encode(contentHash))

    /**
     * Prefixes "p" and "p/" both give "p/", so no slash is doubled or lost.
     */
    private fun base(): String = prefixProvider().let { if (it.endsWith("/")) it else "$it/" }
}
