package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.DataSource
import fi.selbenix.common.Optional

/**
 * What the player needs to play one TOC entry: its media item, the data source factory to read it
 * with, the DRM session manager factory, and the access token the item was prepared with.
 */
data class PreparedTocEntry(
    val mediaItemWrapper: MediaItemWrapper,
    val dataSourceFactory: DataSource.Factory,
    val drmSessionManagerFactory: DrmSessionManagerFactory,
    val token: Optional<String>,
)
