package fi.selbenix.maggio.library.news.banner

import fi.selbenix.maggio.library.news.NewsItem

/** A banner ad slot of a section front: the ad [adData] of the ad provider [provider]. */
data class NewsBannerAd(
    val provider: String,
    val adData: String,
) : NewsItem {
    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.AD
}
