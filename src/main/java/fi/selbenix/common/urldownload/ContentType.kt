package fi.selbenix.common.urldownload

/**
 * Media types sent in the Content-Type and Accept headers of a download.
 */
enum class ContentType(val mimeType: String) {
    JSON("application/json"),
}
