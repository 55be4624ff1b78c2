package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import fi.selbenix.ads.AdView
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The news jobs (the start's news parts among them) from the app's own start against the stand-in server serving a copy
// of stubs/data (news/: two section feeds and their articles). One test a class: each class runs in its own JVM.

/** Launches the app, answers the config's alert and the privacy policy, and opens the bottom bar's News page. */
private fun AppStart.openNews(): LibraryActivity {
    startServer()
    launch()
    val library = await<LibraryActivity>()
    tap("Close")
    tap("Accept")
    assertTrue(shows("New books"))
    tap("News")
    assertTrue(shows("Harbour reopens after the storm"))
    return library
}

private fun AppStart.got(method: String, path: String, query: String = ""): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path && it.query().contains(query) } }

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsFrontTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The News page lists its feed with the group header and the second section's title; list images are
     * fetched at the size the layout computes (points at the screen's scale) and kept on disk; pull to refresh
     * fetches the feed again.
     */
    @Test
    fun sectionFrontListsTheFeedWithStoredImages() {
        val library = start.openNews()
        assertTrue(start.shows("In brief"))
        assertTrue(start.shows("Elsewhere"))
        assertTrue(start.shows("Coastal weather service"))
        // The big item's image: the screen's width less the paddings, 16:9, in pixels (xhdpi: scale 2).
        assertTrue(start.got("GET", "/news/images/harbour-wide.png", "mode=crop"))
        val stored = File(start.app.filesDir, "news")
        assertTrue(start.runUntil { stored.walk().any { it.name.startsWith("00000000-0000-4000-8000-000000000501.") } })

        // Scrolled down in steps, each item's impression beacon is posted once: items still in view are not new.
        val list = library.findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view)
        repeat(4) { list.scrollBy(0, 150); start.runUntil(1.0) { false } }
        val beacons = start.server!!.recorded().filter { it.method() == "POST" && it.path().startsWith("/news/beacons/") }.map { it.path() }
        assertTrue(beacons.size > 1)
        assertEquals(beacons.distinct(), beacons)

        val feedFetches = start.server!!.recorded().count { it.path() == "/news/feeds/front.json" }
        val refresh = library.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
        refresh.isRefreshing = true
        refreshListener(refresh).onRefresh()
        assertTrue(start.runUntil { start.server!!.recorded().count { it.path() == "/news/feeds/front.json" } > feedFetches })
        assertTrue(start.runUntil { !refresh.isRefreshing })
    }

    private fun refreshListener(layout: SwipeRefreshLayout): SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as SwipeRefreshLayout.OnRefreshListener
}

/** The shown web view (the article page's), or null. */
private fun webView(view: View): WebView? {
    if (view is WebView) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) webView(view.getChildAt(i))?.let { return it }
    return null
}

/** The web views of [view]'s tree. */
private fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

/** A tap on the link to [url] in the article page on screen: the navigation goes to the page's web view client. */
private fun AppStart.tapPageLink(url: String): Boolean {
    val webView = webView(shown(screen(), R.id.m_article_container) as ViewGroup)!!
    val link = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
}

/** What the local server answers for [url], read off the main thread while the app keeps running. */
private fun AppStart.fetch(url: String): String {
    var body: String? = null
    val reader = Thread { body = URL(url).openStream().use { it.readBytes().toString(Charsets.UTF_8) } }.apply { start() }
    assertTrue(runUntil { !reader.isAlive })
    return body ?: throw AssertionError("no answer for $url")
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsReaderTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Tapping an article opens the reader; its web view loads the article from the local server, which
     * answers the article's HTML, its files and mraid.js with the article's context; the top bar offers Share; the
     * page view reaches the analytics endpoint.
     */
    @Test
    fun articleOpensFromTheLocalServer() {
        start.openNews()
        start.tap("Harbour reopens after the storm")
        assertTrue(start.runUntil { start.shownPage() != null })
        val page = start.shownPage()!!
        assertTrue(page, page.matches(Regex("http://127\\.0\\.0\\.1:\\d+/00000000-0000-4000-8000-000000000501/")))
        assertTrue(start.fetch(page).contains("<h1>Harbour reopens after the storm</h1>"))
        assertTrue(start.fetch(page + "style.css").contains("font-family"))
        val mraid = start.fetch(page + "mraid.js")
        assertTrue(mraid.contains("window.mraid") && mraid.contains("richie.injectedClientContext") && mraid.contains("harbour-news-501"))

        assertTrue(start.runUntil { shown(start.screen(), R.id.m_appbar_share_button) != null })
        assertTrue(start.runUntil {
            start.server!!.recorded().any { it.path() == "/analytics/events" && it.body().contains("Article: page view started") }
        })
    }
}

/** The view with [id] that is on screen (not one of a hidden page or a pager's page beside the shown one). */
private fun shown(view: View, id: Int): View? {
    if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return null
    if (view.id == id) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), id)?.let { return it }
    return null
}

/** The web view on screen, once it has been asked to load a page. */
private fun AppStart.shownPage(): String? = (shown(screen(), R.id.m_article_container) as? ViewGroup)
    ?.let { webView(it) }?.let { shadowOf(it).lastLoadedUrl }

/** Opens the News page's [title] and waits for its page to load from the local server. */
private fun AppStart.openArticle(title: String, uuid: String): String {
    openNews()
    tap(title)
    assertTrue(runUntil { shownPage()?.endsWith("/$uuid/") == true })
    return shownPage()!!
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsSwipeTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A swipe to the left shows the section's next article, a swipe back the first again. */
    @Test
    fun swipeGoesToTheNextArticleOfTheSection() {
        start.openArticle("Harbour reopens after the storm", "00000000-0000-4000-8000-000000000501")
        swipe(-1)
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000502/") == true })
        swipe(1)
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000501/") == true })
    }

    /** A finger drag of a page's width across the shown pager: -1 to the left (next), 1 to the right. */
    private fun swipe(direction: Int) {
        fun pager(view: View): ViewPager2? = when {
            !view.isShown -> null
            view is ViewPager2 -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { pager(view.getChildAt(it)) }
            else -> null
        }
        val pager = pager(start.screen()) ?: throw AssertionError("no pager on screen")
        pager.beginFakeDrag()
        repeat(10) { pager.fakeDragBy(direction * pager.width / 10f) }
        pager.endFakeDrag()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsShareTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The reader's Share button sends the article's share link out of the app, through the chooser. */
    @Test
    fun shareSendsTheArticleLink() {
        start.openArticle("Harbour reopens after the storm", "00000000-0000-4000-8000-000000000501")
        assertTrue(start.runUntil { shown(start.screen(), R.id.m_appbar_share_button) != null })
        shown(start.screen(), R.id.m_appbar_share_button)!!.performClick()
        val chooser = shadowOf(start.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(start.server!!.baseUrl() + "/news/share/harbour-news-501", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsGalleryTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The page's gallery link opens the article's photo gallery at that photo, with its caption, scaled to fit. */
    @Test
    fun galleryLinkOpensThePhotoGallery() {
        val page = start.openArticle("Harbour reopens after the storm", "00000000-0000-4000-8000-000000000501")
        assertTrue(start.fetch(page).contains("<a href=\"gallery:0/0\">Open the photo gallery</a>"))
        assertTrue(start.tapPageLink("gallery:0/1"))
        assertTrue(start.shows("2 / 2"))
        assertTrue(start.shows("The new quay"))
        assertTrue(start.got("GET", "/news/images/ferry-wide.png", "mode=fit"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsSignInLinkTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The page's sign-in link (`signin:`) opens the asset pack's sign-in page over the article. */
    @Test
    fun signInLinkOpensTheSignInPage() {
        val page = start.openArticle("New ferry route to the islands", "00000000-0000-4000-8000-000000000502")
        assertTrue(start.fetch(page).contains("<a href=\"signin:\">"))
        assertTrue(start.tapPageLink("signin:"))
        assertTrue(start.runUntil { webViews(start.screen()).any { shadowOf(it).lastLoadedUrl?.endsWith("/sign-in.html") == true } })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h480dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsTopBarTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The news page's search opens the search screen, whose results are the feed the config's search URL
     * template answers for the query; the logo tap scrolls the news page back to its top.
     */
    @Test
    fun searchAndLogoTap() {
        start.openNews()
        val list = shown(start.screen(), R.id.m_n3k_content_scroll_view) as RecyclerView
        // On this short screen the front is longer than the page: the first article's row (after the feed's first,
        // empty row breaker) goes off the top, then comes back.
        val firstArticleTop = { list.findViewHolderForAdapterPosition(1)?.itemView?.top ?: Int.MIN_VALUE }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        assertTrue(start.runUntil { firstArticleTop() < 0 })
        shown(start.screen(), R.id.m_app_logo)!!.performClick()
        assertTrue(start.runUntil { firstArticleTop() >= 0 })

        shown(start.screen(), R.id.m_appbar_search_button)!!.performClick()
        assertTrue(start.runUntil { findEditText(start.screen()) != null })
        val field = findEditText(start.screen())!!
        field.setText("theatre season")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(start.shows("Theatre season opens with a comedy"))
        assertTrue(start.got("GET", "/news/search", "q=theatre"))
        assertFalse("New ferry route to the islands" in start.texts(start.activities.last()))
    }

    private fun findEditText(view: View): EditText? {
        if (!view.isShown) return null
        if (view is EditText) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findEditText(view.getChildAt(i))?.let { return it }
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsOfflineTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * As the section's feed loads, its articles are cached (their files in the article folders, their pages and
     * descriptions in the HTTP cache, the list images on disk); with the server stopped, an article never opened
     * reads from the cache.
     */
    @Test
    fun cachedArticleOpensWithTheServerStopped() {
        start.openNews()
        val articleDir = { uuid: String -> File(start.app.filesDir, "news").walk().firstOrNull { it.isDirectory && it.name == uuid } }
        assertTrue(start.runUntil { articleDir("00000000-0000-4000-8000-000000000502")?.resolve("index.html")?.isFile == true })
        assertTrue(start.got("GET", "/news/articles/harbour-news-502/c502/article.json"))
        assertTrue(start.got("GET", "/news/articles/harbour-news-502/c502/index.html"))
        assertTrue(start.runUntil { File(start.app.filesDir, "news").walk().any { it.name.startsWith("00000000-0000-4000-8000-000000000502.") } })
        start.stopServer()

        start.tap("New ferry route to the islands")
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000502/") == true })
        assertTrue(start.fetch(start.shownPage()!!).contains("<h1>New ferry route to the islands</h1>"))
        assertTrue(start.fetch(start.shownPage()!! + "style.css").contains("font-family"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsAdsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The front's banner ad row (the feed's ad) and the swiper's ad page of the section's ad slot, between its
     * second and third articles, show the ad service's ads, each fetched by its ad info and package.
     */
    @Test
    fun bannerRowAndSwiperAdPage() {
        start.openNews()
        assertTrue(start.runUntil { shownAds(start.screen()).any { it.endsWith("/00000000-0000-4000-8000-00000000a001/index.html") } })
        assertTrue(start.got("GET", "/books/ads/ads/00000000-0000-4000-8000-00000000a001/package.zip"))

        start.tap("Harbour reopens after the storm")
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000501/") == true })
        val pager = pager(start.screen())!!
        pager.currentItem = 1
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000502/") == true })
        pager.currentItem = 2
        assertTrue(start.runUntil { shownAds(start.screen()).any { it.endsWith("/00000000-0000-4000-8000-00000000a002/index.html") } })
        assertTrue(start.got("GET", "/books/ads/ads/00000000-0000-4000-8000-00000000a002/adinfo.json"))
        pager.currentItem = 3
        assertTrue(start.runUntil { start.shownPage()?.endsWith("/00000000-0000-4000-8000-000000000503/") == true })
    }

    /** The pages of the ad views on screen. */
    private fun shownAds(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is AdView -> (0 until view.childCount).mapNotNull { (view.getChildAt(it) as? WebView)?.let { shadowOf(it).lastLoadedUrl } }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownAds(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun pager(view: View): ViewPager2? = when {
        !view.isShown -> null
        view is ViewPager2 -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { pager(view.getChildAt(it)) }
        else -> null
    }
}
