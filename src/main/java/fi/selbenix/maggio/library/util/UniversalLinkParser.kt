package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Maps a link to what it opens in the app, with the parser script of the app config
 * (news_config.universal_link_parser_js). The script defines
 * `parseUniversalLink(url)`, which returns null (not a universal link) or an object whose "type"
 * names the target:
 * - "article": publisher_item_id, content_hash (optional)
 * - "edition": issue_id, page_number (optional)
 * - "tab": tab (the tab identifier)
 * - "section": url (the section feed URL, absolute or relative to section_base_url), title (optional)
 * - "sign_in", "register", "purchase_flow": parameters (optional object of strings)
 * - "asset": asset_id; "asset_modal": asset_id, html
 * - "podcast_series": feed_url; "podcast_episode": rss_id
 *
 * The script runs in one [JavaScriptEngine] per parser; [invalidate] releases it.
 */
class UniversalLinkParser(private val universalLinkParserJs: String) {
    private var engine: JavaScriptEngine? = null
    private var invalidated = false

    /**
     * What [link] opens; [UniversalLinkParserResult.None] when the script does not know it or
     * returns something this app cannot read. Script errors are thrown.
     */
    fun parse(link: String): UniversalLinkParserResult {
        val engine = engine()
        val json = engine.evaluate("JSON.stringify($FUNCTION_NAME(${JSONObject.quote(link)}))") as? String
            ?: return UniversalLinkParserResult.None
        // A null result stringifies to "null"; that and any non-object mean "not a universal link".
        val parsed = JSONTokener(json).nextValue() as? JSONObject ?: return UniversalLinkParserResult.None
        return result(parsed) ?: run {
            Log.warn("Universal link parser gave an unknown result for $link: $json")
            UniversalLinkParserResult.None
        }
    }

    /** Releases the script engine; the parser cannot be used after this. */
    fun invalidate() {
        invalidated = true
        engine?.close()
        engine = null
    }

    private fun engine(): JavaScriptEngine {
        check(!invalidated) { "UniversalLinkParser has been invalidated" }
        return engine ?: JavaScriptEngine().also {
            engine = it
            // The script only defines the parse function; the engine keeps it for later links.
            it.evaluate(universalLinkParserJs)
        }
    }

    private fun result(json: JSONObject): UniversalLinkParserResult? {
        return when (json.optString("type")) {
            "article" -> json.string("publisher_item_id")?.let { UniversalLinkParserResult.Article(it, json.string("content_hash")) }
            "edition" -> json.string("issue_id")?.let {
                val page = json.optDouble("page_number").takeIf { !it.isNaN() }?.toInt()
                UniversalLinkParserResult.Edition(it, page)
            }
            "tab" -> json.string("tab")?.let { UniversalLinkParserResult.Tab(it) }
            "section" -> json.string("url")?.let { UniversalLinkParserResult.SectionFrontUrl(it, json.string("title")) }
            "sign_in" -> UniversalLinkParserResult.SignIn(parameters(json))
            "register" -> UniversalLinkParserResult.RegisterUser(parameters(json))
            "purchase_flow" -> UniversalLinkParserResult.PurchaseFlow(parameters(json))
            "asset" -> json.string("asset_id")?.let { UniversalLinkParserResult.Asset(it) }
            "asset_modal" -> {
                val assetId = json.string("asset_id")
                val html = json.string("html")
                if (assetId != null && html != null) UniversalLinkParserResult.AssetModal(assetId, html) else null
            }
            "podcast_series" -> json.string("feed_url")?.let { UniversalLinkParserResult.PodcastSeries(it) }
            "podcast_episode" -> json.string("rss_id")?.let { UniversalLinkParserResult.PodcastEpisode(it) }
            else -> null
        }
    }

    private fun parameters(json: JSONObject): Map<String, String> {
        val parameters = json.optJSONObject("parameters") ?: return emptyMap()
        return parameters.keys().asSequence().associateWith { parameters.optString(it) }
    }

    private fun JSONObject.string(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    private companion object {
        const val FUNCTION_NAME = "parseUniversalLink"
    }
}
