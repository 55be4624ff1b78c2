package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid

/** What one metadata download returned: the items by guid, and the requested guids it did not have. */
data class MultiMetadataDownloadResult(
    val items: Map<Guid, Metadata>,
    val notFound: Collection<Guid>,
) {
    companion object {
        fun empty(): MultiMetadataDownloadResult = MultiMetadataDownloadResult(emptyMap(), emptyList())
    }
}
