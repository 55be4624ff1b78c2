package fi.selbenix.maggio.library.news

/**
 * A banner ad slot of an article page: the ad [adData] of the ad provider [provider]; [json] is the
 * whole slot as the page sent it (and gets it back when the ad has loaded).
 */
data class ArticleBannerAd(
    val provider: String,
    val adData: String,
    val json: String,
)
