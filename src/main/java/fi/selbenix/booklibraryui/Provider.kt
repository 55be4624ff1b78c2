package fi.selbenix.booklibraryui

import androidx.media3.datasource.DataSource
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.DrmSessionManagerFactory
import fi.selbenix.booklibraryui.audiobooks.MediaItemProvider
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

/**
 * The books library's shared services. The library controller sets each one as it is configured
 * (an empty Optional where a feature is off); readers wait for a value with get { } or single.
 */
object Provider {
    val appconfigStore = ProviderSingleWrapper<AppconfigStore<BooksConfig>>()
    val tokenProvider = ProviderSingleWrapper<TokenProvider>()
    val eventLogger = ProviderSingleWrapper<Optional<LibraryEventLogger>>()
    val bookMetadataProvider = ProviderSingleWrapper<BookMetadataProvider>()
    val podcastProvider = ProviderSingleWrapper<Optional<PodcastProvider>>()
    val readBooksListStore = ProviderSingleWrapper<Optional<ReadBooksListStore>>()
    val lastAccessedStore = ProviderSingleWrapper<LastAccessedStore>()
    val appContentProvider = ProviderSingleWrapper<AppContentProvider>()
    val coverInfoProvider = ProviderSingleWrapper<CoverInfoProvider>()
    val compositionProvider = ProviderSingleWrapper<CompositionProvider>()
    val bookLibraryAppconfig = ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>>()
    val drmSessionManagerFactory = ProviderSingleWrapper<DrmSessionManagerFactory>()
    val mediaItemProvider = ProviderSingleWrapper<MediaItemProvider>()
    val cacheDataSourceFactory = ProviderSingleWrapper<DataSource.Factory>()
    val audiobookLibrary = ProviderSingleWrapper<AudiobookLibrary>()
}
