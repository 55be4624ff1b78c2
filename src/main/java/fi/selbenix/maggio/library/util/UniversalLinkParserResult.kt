package fi.selbenix.maggio.library.util

/**
 * What a universal link points to, as the app config's link parser script
 * ([UniversalLinkParser]) tells it. [None]: the link is not one the app opens itself.
 */
sealed class UniversalLinkParserResult {
    /** Not a universal link. */
    object None : UniversalLinkParserResult()

    /**
     * A news article, by the publisher's id of the article (as in the feeds and push payloads);
     * [contentHash] names the article's version at the remote articles service, when the link gives it.
     */
    data class Article(val publisherItemId: String, val contentHash: String?) : UniversalLinkParserResult()

    /** An edition (issue), optionally at a page (1-based). */
    data class Edition(val issueId: String, val pageNumber: Int?) : UniversalLinkParserResult()

    /** A tab of the library, by its identifier in the app config. */
    data class Tab(val identifier: String) : UniversalLinkParserResult()

    /**
     * A section front. [url] is the section's feed URL, absolute or relative to the news config's
     * section_base_url; [title] is the section name to show, if the link gives one.
     */
    data class SectionFrontUrl(val url: String, val title: String?) : UniversalLinkParserResult()

    /** The sign-in page, with the parameters the link carries. */
    data class SignIn(val parameters: Map<String, String>) : UniversalLinkParserResult()

    /** The register page, with the parameters the link carries. */
    data class RegisterUser(val parameters: Map<String, String>) : UniversalLinkParserResult()

    /** The purchase flow (paywall), with the parameters the link carries. */
    data class PurchaseFlow(val parameters: Map<String, String>) : UniversalLinkParserResult()

    /** An asset pack page shown as a page of the library. */
    data class Asset(val assetId: String) : UniversalLinkParserResult()

    /** An asset pack page shown over the library, with the page content ([html]) the link names. */
    data class AssetModal(val assetId: String, val html: String) : UniversalLinkParserResult()

    /** A podcast series, by its feed URL. */
    data class PodcastSeries(val feedUrl: String) : UniversalLinkParserResult()

    /** A podcast episode, by the id of its RSS item. */
    data class PodcastEpisode(val rssId: String) : UniversalLinkParserResult()
}
