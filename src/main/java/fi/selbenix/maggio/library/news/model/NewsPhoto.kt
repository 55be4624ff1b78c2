package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A photo of an article's gallery. [requiredByHtml] photos are also shown inside the article
 * HTML under [localName]; [canScale] photos may be fetched through the image scaler.
 */
data class NewsPhoto(
    @SerializedName("url") val url: String,
    @SerializedName("local_name") val localName: String?,
    @SerializedName("caption") val caption: String?,
    @SerializedName("required_by_html") val requiredByHtml: Boolean,
    @SerializedName("can_scale") val canScale: Boolean,
) : Serializable
