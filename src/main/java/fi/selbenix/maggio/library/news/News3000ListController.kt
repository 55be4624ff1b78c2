package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.layouts.NewsListSpanSizeLookup
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.WeakHashMap

/**
 * The list of one news section front (a page of News3000Fragment): the feed of [newsFeedProvider]
 * laid out in one or more columns as the feed's list display configuration says, pull to refresh
 * ([requestFeedRefreshObservable]), the rows on screen for impression beacons, and article taps
 * (external-browser articles go to [externalUrlOpenObservable], the others to the activity's news
 * article opener).
 * [view] is the fragment view; the list lives in [contentView].
 */
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val section: String,
    private val groupId: String?,
    private val sectionIdentifier: String,
    view: View,
    private val contentView: TouchInterceptorFrameLayout,
    private val feedUrl: String?,
    private val newsFeedProvider: NewsFeedProviderImpl?,
    private val isDynamicContent: Boolean,
    adViewProvider: FrontSectionBannerAdViewProvider?,
    private val coroutineScope: CoroutineScope,
) {
    /** What is at one index of the list: the article cell there, if the row is an article. */
    class PositionedItem(val index: NewsListIndex, val article: PositionedArticle?)

    /** An article cell of the list: its cell type and its row. */
    class PositionedArticle(val viewType: NewsListAdapter.ViewType, val articleItem: ArticleItem)

    /** An article row of the list; [articleInfo] is null when the row holds no article. */
    class ArticleItem(val listItem: NewsListAdapter.NewsListItem, private val section: String) {
        val articleInfo: ArticleInfo?
            get() = (listItem.item as? NewsArticle)?.let { ArticleInfo(it, section) }
    }

    /** An article of the list and the section it is listed in. */
    class ArticleInfo(val article: NewsArticle, val section: String)

    private val disposeBag = CompositeDisposable()
    private val refreshContainer: SwipeRefreshLayout = view.findViewById(R.id.m_news_list_refresh_container)
    private val recyclerView: RecyclerView = view.findViewById(R.id.m_n3k_content_scroll_view)
    private val progressBar: ProgressBar = view.findViewById(R.id.m_news_progressbar)
    private val loadingFailedView: TextView = view.findViewById(R.id.m_news_loading_failed)

    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    private val visibleIndexesPublisher = BehaviorSubject.createDefault<Set<NewsListIndex>>(emptySet())

    private var viewAppeared = false
    private var containerVisible = true

    private val layoutManager: NewsListLayoutManager
    private val adapter: NewsListAdapter

    /** Emits when the user pulls the list to refresh it. */
    val requestFeedRefreshObservable: Observable<Unit>
        get() = requestFeedRefreshPublisher

    /** Emits the link of each tapped article that opens in the external browser. */
    val externalUrlOpenObservable: Observable<URL>
        get() = externalUrlOpenPublisher

    init {
        val displayConfiguration = feedConfiguration.listConfiguration?.listDisplayConfig
            ?: throw IllegalStateException("news list display configuration is null")
        // The width is read when asked, in dp; it is 0 until the list has been measured.
        val availableWidth: () -> Int = { Helpers.convertPixelsToDp(activity, recyclerView.measuredWidth).toInt() }
        val layouter = if (shouldUseSingleColumnLayout(activity, displayConfiguration)) {
            NewsListSingleColumnLayouter(activity, availableWidth, displayConfiguration)
        } else {
            NewsListMultiColumnLayouter(activity, availableWidth, displayConfiguration)
        }
        adapter = NewsListAdapter(
            activity,
            NewsListCellStyleFactory(displayConfiguration, activity),
            ::onArticleClick,
            layouter,
            Provider.async?.newsFeedProviderFactory?.frontImagesStore?.takeIf { feedUrl != null }
                ?.let { StoredFrontImageLoader(it, feedUrl!!) } ?: NoFrontImages,
            adViewProvider,
        )
        layoutManager = NewsListLayoutManager(activity, layouter)
        layoutManager.spanSizeLookup = NewsListSpanSizeLookup(adapter, layouter)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        ResourcesCompat.getDrawable(activity.resources, R.drawable.m_news_small_items_divider, null)?.let { divider ->
            recyclerView.addItemDecoration(
                NewsListSpacingItemDecoration(layouter, divider) {
                    if (it == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) Color.WHITE else Color.parseColor("#ebebeb")
                }
            )
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = publishVisibleIndexes()
        })
        adapter.visibleViewsChanged.subscribeBy(onNext = { publishVisibleIndexes() }).disposeIn(disposeBag)

        view.setBackgroundColor(displayConfiguration.listBackgroundColor)
        refreshContainer.setOnRefreshListener { requestFeedRefreshPublisher.onNext(Unit) }
        // The list sits inside contentView, so the refresh gesture asks the list whether it can
        // still scroll up.
        refreshContainer.setOnChildScrollUpCallback { _, _ -> recyclerView.canScrollVertically(-1) }

        // The feed loaded before this list was made; later ones come through onFeedUpdated. A feed
        // with an asset page is shown by the fragment instead of the list.
        newsFeedProvider?.getLastSuccessfulUpdate()?.takeIf { it.asset == null }?.let(::onFeedUpdated)
    }

    /** The indexes of the rows on screen while the list is seen; empty while it is not. */
    fun getVisibleNewsIndexesObservable(): Observable<Set<NewsListIndex>> =
        visibleIndexesPublisher.distinctUntilChanged()

    fun positionedItemAtIndex(index: NewsListIndex): PositionedItem {
        val listItem = adapter.listItems?.getOrNull(index.position)
        val article = listItem?.takeIf { it.type == NewsListAdapter.ListItemType.ARTICLE }?.let {
            PositionedArticle(NewsListAdapter.ViewType.entries[adapter.getItemViewType(index.position)], ArticleItem(it, section))
        }
        return PositionedItem(index, article)
    }

    fun onFeedUpdated(newsFeed: NewsFeed) {
        refreshContainer.isRefreshing = false
        adapter.setContentWithResponse(newsFeed)
        recyclerView.post { publishVisibleIndexes() }
    }

    fun setViewModel(viewModel: ViewModel) {
        progressBar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE
        loadingFailedView.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        contentView.visibility = if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE
        // Touches reach the list only while it shows a loaded feed.
        contentView.interceptsTouches = !viewModel.isGridViewVisible
        if (!viewModel.isProgressBarVisible) {
            refreshContainer.isRefreshing = false
        }
    }

    fun cancelRefreshing() {
        refreshContainer.isRefreshing = false
    }

    fun viewDidAppear() {
        viewAppeared = true
        publishVisibleIndexes()
    }

    fun viewDidDisappear() {
        viewAppeared = false
        publishVisibleIndexes()
    }

    fun onContainerAppeared() {
        containerVisible = true
        publishVisibleIndexes()
    }

    fun onContainerDisappeared() {
        containerVisible = false
        publishVisibleIndexes()
    }

    /** Lays the list out again for the new width (column count, cell types and styles). */
    fun onConfigurationChanged(configuration: Configuration) {
        adapter.notifyDataSetChanged()
        recyclerView.requestLayout()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun onDestroyView() {
        disposeBag.clear()
        recyclerView.clearOnScrollListeners()
        recyclerView.adapter = null
    }

    private fun publishVisibleIndexes() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        val indexes = if (viewAppeared && containerVisible && first != RecyclerView.NO_POSITION && last >= first) {
            (first..last).map { NewsListIndex(it) }.toSet()
        } else {
            emptySet()
        }
        visibleIndexesPublisher.onNext(indexes)
    }

    private fun onArticleClick(article: NewsArticle) {
        val externalBrowserUrl = article.externalBrowserUrl
        if (externalBrowserUrl != null) {
            try {
                externalUrlOpenPublisher.onNext(URL(externalBrowserUrl))
            } catch (e: MalformedURLException) {
                Log.warn("Bad external article link $externalBrowserUrl")
            }
            return
        }
        Provider.newsArticleOpenerFactory.last { opener ->
            if (opener?.openArticle(article, feedConfiguration, NavigationSource.SectionFront) != true) {
                Log.warn("Article ${article.id} of section $sectionIdentifier was not opened")
            }
        }
    }

    /**
     * Shows the list images the feed's front-image download stored on disk (under the factory's
     * front-image store), each as soon as its file lands; one loader per image view.
     */
    internal class StoredFrontImageLoader(private val imagesStore: NewsFeedFrontImagesStore, private val feedUrl: String) :
        NewsFeedFrontImageLoaderFactory {
        private val loaders = WeakHashMap<ImageView, NewsFeedFrontImageLoader>()

        override fun loadImage(imageView: ImageView, article: NewsArticle) {
            loaders.getOrPut(imageView) {
                NewsFeedFrontImageLoader(imagesStore, { File(imagesStore.feedPath(feedUrl), it).absolutePath }, imageView, AssetPackHolder.assetPack)
            }.loadArticleFrontImage(article)
        }

        override fun cancel(imageView: ImageView) {
            loaders[imageView]?.invalidate()
            imageView.setImageDrawable(null)
        }
    }

    /** Without a feed provider nothing is stored, so no image shows. */
    private object NoFrontImages : NewsFeedFrontImageLoaderFactory {
        override fun loadImage(imageView: ImageView, article: NewsArticle) = cancel(imageView)

        override fun cancel(imageView: ImageView) = imageView.setImageDrawable(null)
    }
}
