@file:JvmName("URLDownloadHeaders")

package fi.selbenix.common.urldownload

/** Sets the Content-Type request header. */
fun URLDownload.setContentType(contentType: ContentType) {
    setRequestHeader("Content-Type", contentType.mimeType)
}

/** Sets the Accept request header. */
fun URLDownload.setAccept(contentType: ContentType) {
    setRequestHeader("Accept", contentType.mimeType)
}

/** Sends If-None-Match, so that the server can answer 304 when [etag] is still current. */
fun URLDownload.setIfNoneMatch(etag: String) {
    setRequestHeader("If-None-Match", etag)
}
