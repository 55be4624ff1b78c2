package fi.selbenix.maggio.library.news

import android.net.Uri

/**
 * Reads the local URLs that [NewsArticleHttpUrlFactory] builds under the interception prefix:
 * - `.../article/<publisherId>/<contentHash>/` the article page,
 * - `.../article/<publisherId>/<contentHash>/<path>` a file of the article (`app-assets/<path>`: an
 *   asset-pack file),
 * - `.../app-assets/<path>` an asset-pack file,
 * - `...[/article/<publisherId>/<contentHash>][/injectionContext-<guid>]/mraid.js` the MRAID script.
 * Identifiers may carry "/" encoded as "---forward-slash---". Anything else gives null.
 */
object LocalAssetUrlParser {
    const val ARTICLE_SEGMENT = "article"
    const val APP_ASSETS_SEGMENT = "app-assets"
    const val MRAID_FILE = "mraid.js"
    const val INJECTION_CONTEXT_PREFIX = "injectionContext-"
    private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

    fun parse(url: Uri): LocalAssetRequestTarget? {
        val segments = url.pathSegments ?: return null
        val articleIndex = segments.indexOf(ARTICLE_SEGMENT)
        val articleId = if (articleIndex >= 0 && articleIndex + 2 < segments.size) {
            LocalAssetRequestTarget.ArticleId(
                decode(segments[articleIndex + 1]),
                decode(segments[articleIndex + 2]),
            )
        } else {
            null
        }

        if (segments.lastOrNull() == MRAID_FILE) {
            val guid = segments.dropLast(1).lastOrNull()
                ?.takeIf { it.startsWith(INJECTION_CONTEXT_PREFIX) }
                ?.let { decode(it.removePrefix(INJECTION_CONTEXT_PREFIX)) }
                ?: ""
            return LocalAssetRequestTarget.Mraid(articleId, guid)
        }

        if (articleId != null && articleIndex >= 0) {
            val rest = segments.subList(articleIndex + 3, segments.size)
            return if (rest.isEmpty()) {
                LocalAssetRequestTarget.Article(articleId)
            } else if (rest.first() == APP_ASSETS_SEGMENT && rest.size > 1) {
                // An article page's "app-assets/<path>" reads the asset pack, as the global one does.
                LocalAssetRequestTarget.AppAsset(rest.drop(1).joinToString("/"))
            } else {
                LocalAssetRequestTarget.ArticleAsset(articleId, rest.joinToString("/"))
            }
        }

        val appAssetsIndex = segments.indexOf(APP_ASSETS_SEGMENT)
        if (appAssetsIndex >= 0 && appAssetsIndex + 1 < segments.size) {
            return LocalAssetRequestTarget.AppAsset(segments.subList(appAssetsIndex + 1, segments.size).joinToString("/"))
        }
        return null
    }

    internal fun decode(component: String): String = component.replace(FORWARD_SLASH_REPLACEMENT, "/")

    internal fun encode(component: String): String = component.replace("/", FORWARD_SLASH_REPLACEMENT)
}
