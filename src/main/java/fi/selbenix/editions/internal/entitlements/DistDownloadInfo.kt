package fi.selbenix.editions.internal.entitlements

import java.net.URL

/**
 * Where to download an issue from, as the download-info service answers for an entitled user: the
 * chosen variant, its archive and metadata, and the key and IV the archive is encrypted with
 * (opaque strings, passed on as they come).
 */
data class DistDownloadInfo(
    val variant: String?,
    val archiveUrl: URL,
    val archiveSize: Long,
    val metadataUrl: URL?,
    val metadataSize: Long,
    val key: String?,
    val iv: String?,
)
