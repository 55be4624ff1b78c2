package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A file the article HTML needs (style sheet, script, font...): downloaded from [url] and stored
 * as [localName] in the article's asset folder.
 */
data class NewsAsset(
    @SerializedName("url") val url: String,
    @SerializedName("local_name") val localName: String,
) : Serializable
