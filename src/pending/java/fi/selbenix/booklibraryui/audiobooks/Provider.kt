/*
 * Keeps one ProviderSingleWrapper holder for each audiobook playback dependency in a single Kotlin
 * object, so every caller reaches the same holders.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.upstream.DataSource
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

object Provider {
    /**
     * Typed with ExoPlayer's generic DataSource.Factory, so any factory that builds ExoPlayer data
     * sources can be supplied here.
     */
    val cacheDataSourceFactory = ProviderSingleWrapper<DataSource.Factory>()

    val mediaItemProvider = ProviderSingleWrapper<MediaItemProvider>()

    val tokenProvider = ProviderSingleWrapper<TokenProvider>()

    val offlineLicenseStore = ProviderSingleWrapper<OfflineLicenseStore>()

    val drmSessionManagerFactory = ProviderSingleWrapper<DrmSessionManagerFactory>()

    val coverImageStore = ProviderSingleWrapper<CoverImageStore>()

    val playingNotificationBuilder = ProviderSingleWrapper<PlayingNotificationBuilder>()
}
