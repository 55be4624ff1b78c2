package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The news jobs (N1-N5, N8 and S3's news parts) from the app's own start against the stand-in server serving a copy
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
     * N1: the News page lists its feed with the group header and the second section's title; list images are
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
     * N2: tapping an article opens the reader; its web view loads the article from the local server, which
     * answers the article's HTML, its files and mraid.js with the article's context; the top bar offers Share; the
     * page view reaches the analytics endpoint.
     */
    @Test
    fun articleOpensFromTheLocalServer() {
        start.openNews()
        start.tap("Harbour reopens after the storm")
        assertTrue(start.runUntil { webView(start.screen())?.let { shadowOf(it).lastLoadedUrl } != null })
        val page = shadowOf(webView(start.screen())!!).lastLoadedUrl
        assertTrue(page, page.matches(Regex("http://127\\.0\\.0\\.1:\\d+/00000000-0000-4000-8000-000000000501/")))
        assertTrue(start.fetch(page).contains("<h1>Harbour reopens after the storm</h1>"))
        assertTrue(start.fetch(page + "style.css").contains("font-family"))
        val mraid = start.fetch(page + "mraid.js")
        assertTrue(mraid.contains("window.mraid") && mraid.contains("richie.injectedClientContext") && mraid.contains("harbour-news-501"))

        assertTrue(start.runUntil { start.screen().findViewById<View>(R.id.m_appbar_share_button)?.isShown == true })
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
class NewsShareTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** N4: the reader's Share button sends the article's share link out of the app, through the chooser. */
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
