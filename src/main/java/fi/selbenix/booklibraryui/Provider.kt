/*
 * Keeps one wrapper per library service in a single global object, so screens, adapters and
 * helpers reach the services without having them passed in. Most fields are ProviderSingleWrapper;
 * bookLibraryAppconfig and reviewPrompt use ProviderCurrentValueWrapper, and
 * categoryListIconProvider uses ProviderSingleOptionalWrapper. Fields typed Optional give readers
 * an object that may be empty, and each reader must decide what an empty value means for it, as
 * RelatedItemsHelper does. The last four fields point straight at the binding objects instead of
 * wrapping them.
 */
package fi.selbenix.booklibraryui

import androidx.media3.datasource.DataSource
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.DrmSessionManagerFactory
import fi.selbenix.booklibraryui.audiobooks.MediaItemProvider
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.ColorStateListProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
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
    /**
     * The LastAccessedStore of this package, which saves each item's last open time in shared
     * preferences under the item's guid string.
     */
    val lastAccessedStore = ProviderSingleWrapper<LastAccessedStore>()
    val appContentProvider = ProviderSingleWrapper<AppContentProvider>()
    val coverInfoProvider = ProviderSingleWrapper<CoverInfoProvider>()
    val compositionProvider = ProviderSingleWrapper<CompositionProvider>()
    val bookLibraryAppconfig = ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>>()
    val drmSessionManagerFactory = ProviderSingleWrapper<DrmSessionManagerFactory>()
    val mediaItemProvider = ProviderSingleWrapper<MediaItemProvider>()
    val offlineLicenseStore = ProviderSingleWrapper<fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore>()
    /**
     * A media3 DataSource.Factory, the type media3 uses to create the data sources that read
     * media.
     */
    val cacheDataSourceFactory = ProviderSingleWrapper<DataSource.Factory>()
    val audiobookLibrary = ProviderSingleWrapper<AudiobookLibrary>()
    val coverImageStore = ProviderSingleWrapper<fi.selbenix.booklibraryui.audiobooks.CoverImageStore>()
    val playingNotificationBuilder = ProviderSingleWrapper<fi.selbenix.booklibraryui.sharedaudio.PlayingNotificationBuilder>()
    /**
     * openFragmentInCurrentBookLibraryTab reads this with get() and does nothing when it returns
     * null, so a navigation call made before the controller is set is dropped.
     */
    val bookLibraryController = ProviderSingleWrapper<BookLibraryController>()
    val bookLibrary = ProviderSingleWrapper<BookLibrary>()
    /**
     * internal: visible only inside this module, unlike most of the fields around it.
     */
    internal val bookLibraryCategories = ProviderSingleWrapper<BookLibraryCategories>()
    /**
     * Category list adapters accept a null CategoryListIconProvider and then draw their rows
     * without host icons.
     */
    val categoryListIconProvider = ProviderSingleOptionalWrapper<CategoryListIconProvider>()
    val bookPositions = ProviderSingleWrapper<BookPositions>()
    val bookOpening = ProviderSingleWrapper<Optional<BookOpening>>()
    val readingListController = ProviderSingleWrapper<ReadingListController>()
    val bindingOverrideAdapterFactory = ProviderSingleWrapper<BindingOverrideAdapterFactory>()
    /**
     * A ReviewPrompt can also take a new config in place through setReviewPromptConfig, keeping
     * its saved event count and last prompt time.
     */
    val reviewPrompt = ProviderCurrentValueWrapper<Optional<ReviewPrompt>>()
    /**
     * AddToPlaylistAdapter takes CoverImageLoading as nullable and loads no covers when it gets
     * null.
     */
    val coverImageLoading = ProviderSingleWrapper<CoverImageLoading>()
    val bookEventLogger = ProviderSingleWrapper<Optional<BookEventLogger>>()
    val recommendationsFetch = ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>>()
    val searchResultsProvider = ProviderSingleWrapper<SearchResultsProvider>()
    val ratingsProvider = ProviderSingleWrapper<Optional<RatingsProvider>>()
    /**
     * RelatedItemsHelper waits on single for this and turns an empty Optional into an
     * IllegalStateException, which hides the related section if nothing is shown yet.
     */
    val relatedItemsProcessor = ProviderSingleWrapper<Optional<RelatedItemsProcessor>>()
    val editionsEventLogger = ProviderSingleWrapper<EditionsEventLogger>()
    val bookLoadingController = ProviderSingleWrapper<BookLoadingController>()
    /**
     * Also internal, like bookLibraryCategories.
     */
    internal val playlistStore = ProviderSingleWrapper<Optional<fi.selbenix.booklibraryui.playlists.PlaylistStore>>()
    val positionSyncService = ProviderSingleWrapper<Optional<fi.selbenix.booklibraryui.position.PositionSyncService>>()
    val itemProvider = ProviderSingleWrapper<fi.selbenix.booklibraryui.model.ItemProvider>()
    val libraryFilterController = ProviderSingleWrapper<fi.selbenix.booklibraryui.controllers.LibraryFilterController>()
    val albumPlaybackSettingsStore = ProviderSingleWrapper<fi.selbenix.booklibraryui.settings.AlbumPlaybackSettingsStore>()

    // The data-binding value providers are single objects; these name them for the controller.
    val fontProvider = FontProvider
    /**
     * Like fontProvider above, this and the next two are direct references to the objects, not
     * wrappers, so they can be read at once and nothing has to set them.
     */
    val colorProvider = ColorProvider
    val colorStateListProvider = ColorStateListProvider
    val drawableProvider = DrawableProvider
}
