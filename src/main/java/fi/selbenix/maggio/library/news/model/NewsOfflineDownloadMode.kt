package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/**
 * When feed content is downloaded ahead for offline reading (the news config's
 * "offline_download_mode").
 */
enum class NewsOfflineDownloadMode {
    @SerializedName("wifi") WIFI,
    @SerializedName("always") ALWAYS,
    @SerializedName("never") NEVER,
}
