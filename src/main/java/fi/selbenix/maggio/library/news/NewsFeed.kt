package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * A section front feed. When [asset] (an asset-pack HTML file) is set, that view is shown in place
 * of the article list.
 */
data class NewsFeed(
    @SerializedName("articles") val articles: Array<NewsArticle>?,
    @SerializedName("asset") val asset: String?,
)
