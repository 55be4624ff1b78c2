package fi.selbenix.maggio.library.news

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd

/**
 * A section front feed. When [asset] (an asset-pack HTML file) is set, that view is shown in place
 * of the article list. [ads] are the feed's ads: banner rows of the front, and the ad pages of the
 * article swiper's ad slots.
 */
data class NewsFeed(
    @SerializedName("articles") val articles: Array<NewsArticle>?,
    @SerializedName("asset") val asset: String?,
    @SerializedName("ads") val ads: Array<FeedAd>? = null,
) {
    /**
     * An ad of the feed: the ad [adData] of the ad provider [provider], placed after [position]
     * articles; in the front's list when [slot] is null, else in the swiper whose ad slot is [slot].
     */
    data class FeedAd(
        @SerializedName("slot") val slot: String?,
        @SerializedName("position") val position: Int,
        @SerializedName("provider") val provider: String,
        @SerializedName("ad_data") val adData: JsonObject,
    ) {
        val bannerAd: NewsBannerAd
            get() = NewsBannerAd(provider, adData.toString())
    }

    /** The front's list: the articles with the banner ads among them. */
    val items: List<NewsItem>
        get() = articles.orEmpty().toList<NewsItem>().withAds(ads.orEmpty().filter { it.slot == null })

    /** The ads of the swiper's ad slot [slot], by the number of articles before each. */
    fun slotAds(slot: String?): List<FeedAd> = if (slot == null) emptyList() else ads.orEmpty().filter { it.slot == slot }
}

/** [this] with each of [ads]' banners after the number of items its position says (at the end when there are fewer). */
fun List<NewsItem>.withAds(ads: List<NewsFeed.FeedAd>): List<NewsItem> {
    val items = toMutableList()
    ads.sortedByDescending { it.position }.forEach { items.add(it.position.coerceIn(0, size), it.bannerAd) }
    return items
}
