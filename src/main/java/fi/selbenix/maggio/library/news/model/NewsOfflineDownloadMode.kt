package fi.selbenix.maggio.library.news.model

/**
 * When feed content is downloaded ahead for offline reading.
 */
enum class NewsOfflineDownloadMode {
    WIFI,
    ALWAYS,
    NEVER,
}
