/*
 * Holds shared configuration and builds the article providers that feed the news swiper. configure
 * stores the profile, asset directory, display metrics and Fetch instance.
 * updateFactoryForArticles or updateFactoryForRemoteArticle then installs articleProviderFactory,
 * which callers invoke with a group to get a provider. The feed path resolves tab configurations
 * and filters articles through excludeArticlePolicy. The remote path wraps one article in an asset
 * download pipeline, which needs configure to have run first. Dynamic feeds are kept apart in a
 * map keyed by feed URL.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.remote.NewsFullRemoteArticlesProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticleContentProvider
import fi.selbenix.richiefetch.Fetch
import java.util.UUID

object NewsArticlesSwiperContentProviderFactoryHolder {
    private var userProfile: UserProfile? = null
    private var assetsBaseDir: String = ""

    /**
     * The asset provider lambda reads this each time it runs, not when the remote provider is
     * built, so a later configure call affects downloads started after it.
     */
    @VisibleForTesting
    internal var displayResolution: IntSize = IntSize(0, 0)

    @VisibleForTesting
    internal var screenScale: Int = 1
    /**
     * Stays null until configure runs, and the remote factory throws IllegalStateException while
     * it is null.
     */
    private var fetch: Fetch? = null

    /**
     * Holds one provider per feed URL, so adding the same URL again replaces the earlier provider.
     */
    private val dynamicFeedArticlesProviderMap = mutableMapOf<String, NewsFullArticlesProvider>()

    /**
     * The two update functions overwrite each other's factory here, and the remote variant ignores
     * the group argument.
     */
    var articleProviderFactory: ((String?) -> NewsFullArticlesProvider)? = null

    /**
     * Returns true when the article must be left out of the swiper; the on-demand setting decides
     * whether network state and contentless articles are considered.
     */
    @VisibleForTesting
    internal fun excludeArticlePolicy(
        article: NewsArticle,
        provider: NetworkStateProvider,
        singleArticleMode: Boolean,
        singleArticleUuid: UUID? = null
    ): Boolean {
        val onDemandEnabled = Provider.onDemandArticleEnabled.value as Boolean

        return if (onDemandEnabled) {
            if (singleArticleMode) {
                article.uuid() != singleArticleUuid
            } else {
                // Unlike the other branch, this one never checks connectivity or whether the
                // article has content.
                article.swipeDisabled || article.externalBrowserUrl != null
            }
        } else {
            if (singleArticleMode) {
                // Only the requested article is kept in single article mode
                article.uuid() != singleArticleUuid
            } else {
                // Because && binds tighter than ||, offline status only matters together with
                // shouldBeLoadedFromExternalUrl. For example, an article that is not
                // swipe-disabled, has content and has no browser URL is excluded only when the
                // device is offline and the article must load from an external URL.
                !provider.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl() ||
                        article.swipeDisabled || article.isContentless() || article.externalBrowserUrl != null
            }
        }
    }

    private fun newsFullRemoteArticleProviderFactory(article: NewsArticle): NewsFullArticlesProvider {
        // Fails before any provider objects are built if configure has not run.
        val fetch = fetch ?: throw IllegalStateException("NewsArticlesSwiperContentProviderFactoryHolder is not configured")
        val feedAssetDir = FeedAssetDir(assetsBaseDir) { AssetPackHolder.assetPack?.assetsDir }
        return NewsFullRemoteArticlesProvider(
            articles = listOf(article),
            contentProvider = NewsRemoteArticleContentProvider(
                assetsDownloadCoordinator = NewsFeedAssetsDownloadCoordinator(
                    assetDownloader = NewsFeedAssetDownloader(
                        assetProviderFactory = { articleToDownloadAssetsFor, assetType ->
                            NewsArticleAssetProvider(
                                NewsArticleAssetProvider.manifestFromArticle(articleToDownloadAssetsFor, assetType, displayResolution, screenScale),
                                feedAssetDir.assetDirPathForArticle(assetOwnerId = articleToDownloadAssetsFor.uuid().toString()),
                                fetch = fetch
                            )
                        },
                        callbackDispatcher = ExecutorPool.cpuExecutor,
                        downloadCallbackDispatcher = ExecutorPool.cpuExecutor
                    )
                )
            ),
            assetsDir = feedAssetDir
        )
    }

    fun newsFullArticleProviderFactory(
        context: Context,
        group: String?,
        singleArticleMode: Boolean,
        singleArticleUuid: UUID? = null
    ): NewsFullArticlesProvider {
        // A new instance is created per call and captured by the exclusion lambda, so connectivity
        // is read each time an article is tested.
        val provider = NetworkStateProvider(context)

        // If current tab list is not empty use it otherwise try to use tabs per group
        var tabConfigurations = when {
            // A group missing from the holder yields an empty array and triggers the fallbacks
            // below; with no group, the tabs of every group are merged into one array.
            group != null -> CurrentTabListHolder.tabsConfiguration[group] ?: emptyArray()
            else -> CurrentTabListHolder.tabsConfiguration.map { it.value.toList() }.flatten().toTypedArray()
        }

        if (tabConfigurations.isEmpty()) {
            // Falls back to the app config's tabs for the group, then to all app-config tabs;
            // without a configured profile both give an empty array.
            tabConfigurations = userProfile?.appConfig?.getTabsForGroup(group)?.toTypedArray() ?: emptyArray()
            if (tabConfigurations.isEmpty()) {
                RichieErrorReporting.addBreadcrumb("CurrentTabListHolder didn't contain any tabs and we couldn't find any tabs for the group $group ")
                tabConfigurations = userProfile?.appConfig?.tabConfigurations ?: emptyArray()
            }
        }

        val feedProvider = NewsFullArticlesFeedProvider(
            tabConfigurations = tabConfigurations,
            singleArticleMode = singleArticleMode,
            shouldExcludeArticlePolicy = { article ->
                excludeArticlePolicy(
                    article = article,
                    provider = provider,
                    singleArticleMode = singleArticleMode,
                    singleArticleUuid = singleArticleUuid
                )
            }
        )
        return feedProvider
    }

    fun addDynamicFeed(feedUrl: String, feedProvider: NewsFeedProvider) {
        val dynamicNewsArticlesProvider = NewsDynamicFeedFullArticlesProvider(feedProvider)
        dynamicFeedArticlesProviderMap[feedUrl] = dynamicNewsArticlesProvider
    }

    fun removeDynamicFeed(feedUrl: String) {
        // Removing a URL that was never added leaves the map unchanged.
        dynamicFeedArticlesProviderMap.remove(feedUrl)
    }

    /**
     * Must run before the remote factory is invoked, otherwise fetch is still null.
     */
    fun configure(
        userProfile: UserProfile,
        assetsBaseDir: String,
        displayResolution: IntSize,
        screenScale: Int,
        fetch: Fetch
    ) {
        this.userProfile = userProfile
        this.assetsBaseDir = assetsBaseDir
        this.displayResolution = displayResolution
        this.screenScale = screenScale
        this.fetch = fetch
    }

    fun updateFactoryForArticles(context: Context, singleArticleMode: Boolean, singleArticleUuid: UUID? = null) {
        // The lambda keeps the given context for as long as this factory stays installed.
        articleProviderFactory = { group ->
            NewsArticlesSwiperContentProviderFactoryHolder.newsFullArticleProviderFactory(context, group, singleArticleMode, singleArticleUuid)
        }
    }

    fun updateFactoryForRemoteArticle(article: NewsArticle) {
        // Every call builds a new provider around the same article.
        articleProviderFactory = { newsFullRemoteArticleProviderFactory(article) }
    }

    fun getDynamicFeedArticlesProvider(feedUrl: String): NewsFullArticlesProvider? {
        // Returns null when no dynamic feed was added for this URL or it has been removed.
        return dynamicFeedArticlesProviderMap[feedUrl]
    }
}
