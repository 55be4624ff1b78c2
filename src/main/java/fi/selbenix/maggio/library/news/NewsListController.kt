/*
 * Runs a swipe-to-refresh news grid. It binds its views from an inflated layout and picks a
 * single- or multi-column layouter from the feed's display configuration, and the adapter, layout
 * manager, span lookup and spacing decoration all share that layouter. Article taps either emit a
 * URL on externalUrlOpenObservable or hand the article to the opener from Provider. setViewModel
 * switches the progress, failure and grid views and passes feed content to the adapter. After
 * setActive(true), changes in the visible range post impression beacons for newly visible articles
 * until onDestroyView clears the subscription.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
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
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

import android.graphics.Color

class NewsListController(
    view: View,
    private val activity: Activity,
    private val imageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val groupId: String?,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val newsAccess: NewsAccess,
    private val userProfile: UserProfile,
    private val sectionTitle: String? = null,
    private val impressionBeaconPoster: ImpressionBeaconPoster,
    private val requestFeedRefresh: () -> Unit,
) : SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the last value given to setActive for synchronous reads; isActivePublisher carries the
     * same value into the beacon stream.
     */
    private var isActive: Boolean = false
    var signInCallbacks: SignInCallbacks? = null

    /**
     * Created without an initial value, so combineLatest in setUpImpressionBeacons emits nothing
     * until setActive has been called at least once.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * A PublishSubject keeps no history, so a URL emitted while nobody subscribes to
     * externalUrlOpenObservable is dropped.
     */
    private val externalUrlOpenPublisher: PublishSubject<URL> = PublishSubject.create()
    val externalUrlOpenObservable: Observable<URL>
        get() = externalUrlOpenPublisher

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext
    private val disposeBag = CompositeDisposable()

    private var newsListContainer: SwipeRefreshLayout
    var recyclerView: RecyclerView
    private var progressBar: ProgressBar
    private var loadingFailedView: TextView

    private val newsListAdapter: NewsListAdapter

    init {
        newsListContainer = view.findViewById(R.id.m_news_list_refresh_container)
        newsListContainer.setOnRefreshListener(this)
        val gridView: RecyclerView = view.findViewById(R.id.m_news_grid)
        recyclerView = gridView
        progressBar = view.findViewById(R.id.m_news_progressbar)
        loadingFailedView = view.findViewById(R.id.m_news_loading_failed)
        loadingFailedView.text = localeContext.getString(R.string.ui_news_loading_failed_text)

        // Construction fails here if the list configuration or its display config is null, because
        // the layouter, styles and background below all need it.
        val listDisplayConfig =
                feedConfiguration.listConfiguration?.listDisplayConfig ?: throw IllegalStateException("news list display configuration is null")
        // Kept as a lambda so the grid width is read when layout happens rather than now, when
        // measuredWidth may still be zero.
        val availableWidthProvider: () -> Int = {
            // Measured width is in pixels so convert to dp
            Helpers.convertPixelsToDp(activity, gridView.measuredWidth.toFloat()).toInt()
        }

        val singleColumnLayout = shouldUseSingleColumnLayout(activity, listDisplayConfig)

        // This one layouter instance goes to the adapter, layout manager, span lookup and
        // decoration, so all of them agree on columns and widths.
        val layouter = if (singleColumnLayout) {
            NewsListSingleColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        } else {
            NewsListMultiColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        }
        val newsListCellStyleFactory = NewsListCellStyleFactory(listDisplayConfig, activity)
        newsListAdapter =
                NewsListAdapter(
                        activity,
                        newsListCellStyleFactory,
                        this::onArticleClick,
                        layouter,
                        imageLoaderFactory,
                        bannerAdViewProvider
                )

        recyclerView.adapter = newsListAdapter
        val gridLayoutManager = NewsListLayoutManager(activity, layouter)
        gridLayoutManager.setSpanSizeLookup(NewsListSpanSizeLookup(newsListAdapter, layouter))
        recyclerView.layoutManager = gridLayoutManager
        setUpImpressionBeacons(gridLayoutManager)

        val divider = ResourcesCompat.getDrawable(activity.resources, R.drawable.m_news_small_items_divider, null)!!
        recyclerView.addItemDecoration(
                NewsListSpacingItemDecoration(
                        layouter,
                        divider,
                        {
                            // The lambda receives a view type ordinal. Full-width text items get a
                            // white spacing background and every other type gets light gray.
                            when (it) {
                                NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal -> Color.WHITE
                                else -> Color.parseColor("#ebebeb")
                            }
                        }
                )
        )

        if (singleColumnLayout) {
            // Pad the list horizontally based on the display width.
            val screenSize = ImageLoading.displaySize(activity)
            // Padding is applied only when positive, and the existing top and bottom padding are
            // kept.
            val horizontalPadding = NewsListSingleColumnLayouter.paddingInPixels(activity, screenSize.width)
            if (horizontalPadding > 0) {
                recyclerView.setPadding(
                        horizontalPadding,
                        recyclerView.paddingTop,
                        horizontalPadding,
                        recyclerView.paddingBottom
                )
            }
        }
        view.setBackgroundColor(listDisplayConfig.listBackgroundColor)
    }

    /**
     * An external URL takes priority. A malformed one is logged and the method returns without
     * falling back to the in-app opener.
     */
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
        // The safe call skips opening when the factory yields null.
        Provider.newsArticleOpenerFactory.last {
            it?.openArticle(article, feedConfiguration, NavigationSource.SectionFront)
        }
    }

    private fun setUpImpressionBeacons(gridLayoutManager: NewsListLayoutManager) {
        // visible is the current set of visible articles, and new is the subset whose ids were
        // absent from the previous emission.
        data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

        // Visibility changes pass only while active. The 300 ms debounce turns a burst of scroll
        // events into one range read.
        Observable.combineLatest(isActivePublisher, newsListAdapter.visibleViewsChanged) { active, _ -> active }
                .filter { it }
                .debounce(300, TimeUnit.MILLISECONDS)
                .map {
                    val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
                    val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
                    // The range includes both ends. If it goes from 3..7 to 5..9, only the
                    // articles at 8 and 9 count as new by id, and only their beacons are posted.
                    // distinctUntilChanged drops a repeated range, so becoming active again
                    // without scrolling posts nothing. A null listItems maps to an empty list,
                    // which resets the scan so every article visible afterwards counts as new.
                    IntRange(firstVisibleItemPosition, lastVisibleItemPosition)
                }
                .distinctUntilChanged()
                .map { visibleItemRange ->
                    newsListAdapter.listItems?.let { listItems ->
                        visibleItemRange
                                .mapNotNull { index -> listItems[index] }
                                .mapNotNull { item -> if (item.type == NewsListAdapter.ListItemType.ARTICLE) (item.item as NewsArticle) else null }
                    } ?: emptyList()
                }
                .scan(VisibleArticles(emptyList(), emptyList())) { visible, list ->
                    VisibleArticles(
                            visible = list,
                            // Articles that were not visible in the previous emission
                            new = list.filter { a ->
                                visible.visible.none { b ->
                                    a.id == b.id
                                }
                            }
                    )
                }
                .map { nonRecycledNewsItems ->
                    nonRecycledNewsItems.new.flatMap { it.impressionBeacons ?: emptyList() }
                }
                .subscribeBy(onNext = impressionBeaconPoster::postToBeacons)
                .disposeIn(disposeBag)
    }

    /**
     * Stops only the swipe spinner; the refresh started through requestFeedRefresh is not
     * cancelled.
     */
    fun cancelRefreshing() {
        newsListContainer.isRefreshing = false
    }

    fun isActive(): Boolean {
        return isActive
    }

    /**
     * Rebinds every item so cells are created again under the current configuration.
     */
    fun onConfigurationChanged() {
        newsListAdapter.notifyDataSetChanged()
    }

    /**
     * Disposes the beacon subscription. It is created only in init, so impressions stay off for
     * the rest of this controller's life.
     */
    fun onDestroyView() {
        disposeBag.clear()
    }

    /**
     * The swipe spinner stays up until setViewModel sets isRefreshing from the progress flag or
     * cancelRefreshing is called.
     */
    override fun onRefresh() {
        requestFeedRefresh.invoke()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * The field is set before the publisher emits, so subscribers that call isActive() see the new
     * value.
     */
    fun setActive(active: Boolean) {
        isActive = active
        isActivePublisher.onNext(active)
    }

    fun setViewModel(viewModel: ViewModel) {
        // INVISIBLE rather than GONE, so hidden views keep their place in the layout.
        progressBar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE
        loadingFailedView.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.visibility = if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.isRefreshing = viewModel.isProgressBarVisible
        // A null newsFeed leaves the adapter's previous content in place.
        viewModel.newsFeed?.let(newsListAdapter::setContentWithResponse)
    }
}
