/*
 * Gson model whose single field is read from the "news_list_config" key.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

data class NewsConfiguration(
    @SerializedName("news_list_config")
    val listConfiguration: NewsListConfiguration
)
