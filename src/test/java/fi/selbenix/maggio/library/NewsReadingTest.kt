package fi.selbenix.maggio.library

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.host.Start
import fi.selbenix.common.JsonSerialization
import fi.selbenix.maggio.library.bookshelflist.ListApi
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

// The news reader's account and area jobs (saved articles, local news, the news paywall, news ads) from
// the app's own start against the stand-in server serving a copy of stubs/data. One test a class: each class runs in
// its own JVM.

private fun AppStart.got(method: String, path: String): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path } }

/** A call the shown web page makes to the object [name] the app gave it, as the page's script does (off the main thread). */
private fun AppStart.pageCall(name: String, call: (Any) -> Any?): Any? {
    assertTrue("no page on screen has $name", runUntil { AppHost.pageObject(screen(), name) != null })
    val target = AppHost.pageObject(screen(), name)
    var result: Any? = null
    Thread { result = call(target) }.apply { start() }.join()
    return result
}

/** The view with [id] that is on screen (not one of a hidden page or a pager's page beside the shown one). */
private fun shown(view: View, id: Int): View? {
    if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return null
    if (view.id == id) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), id)?.let { return it }
    return null
}

/** Taps the shown view [id] once it is on screen. */
private fun AppStart.tapShown(id: Int) {
    assertTrue(runUntil { shown(screen(), id) != null })
    shown(screen(), id)!!.performClick()
}

/** The web pages the app has asked to load with the object [name] (those of hidden pages too). */
private fun AppStart.pagesWith(name: String): List<String> {
    fun find(view: View): List<WebView> = when (view) {
        is WebView -> listOfNotNull(view.takeIf { shadowOf(it).getJavascriptInterface(name) != null })
        is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
        else -> emptyList()
    }
    return find(screen()).mapNotNull { shadowOf(it).lastLoadedUrl }
}

/** Signs in with the settings page's Sign in and the sign-in form, and comes back to the library. */
private fun AppStart.signIn(username: String, password: String) {
    val library = activities.last { !it.isFinishing }
    tapShown(R.id.m_appbar_settings_button)
    tap("Sign in")
    val login = await<LoginActivity>()
    login.findViewById<EditText>(R.id.m_email).setText(username)
    login.findViewById<EditText>(R.id.m_password).setText(password)
    tap("Sign in")
    assertTrue(runUntil { login.isFinishing })
    assertTrue(shows("Signed in as $username"))
    library.onBackPressed()
}

/** Opens North Valley's first article (a feed for subscribers), its area picked in the Local page's editor. */
private fun AppStart.openNorthValleyArticle() {
    openLibrary()
    tap("Local")
    pageCall("LocalNewsEditor") { it.invoke("setPicked", "north_valley", true) }
    pageCall("LocalNewsEditor") { it.invoke("close") }
    tap("North Valley school gets a new gym")
}

/** The names of the analytics events the server got, in order. */
private fun AppStart.events(): List<String> = server!!.recorded().filter { it.path() == "/analytics/events" }
    .flatMap { Start.eventNames(it.body()) }

private fun Any.invoke(method: String, vararg args: Any): Any? =
    javaClass.methods.first { it.name == method && it.parameterCount == args.size }.also { it.isAccessible = true }.invoke(this, *args)

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class LocalNewsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The Local page opens on the editor (no areas picked yet), the asset pack's page served by the page's local
     * server, which lists the group's areas; picking two areas and closing the editor lists their combined feed, both
     * areas' feeds fetched from the server.
     */
    @Test
    fun pickedAreasMakeOneFeed() {
        start.openLibrary()
        start.tap("Local")
        val areas = JSONArray(start.pageCall("LocalNewsEditor") { it.invoke("areas") } as String)
        assertEquals(listOf("Harbour Town", "North Valley"), (0 until areas.length()).map { areas.getJSONObject(it).getString("title") })
        val page = shadowOf(webViewOf(start)).lastLoadedUrl
        assertTrue(page, page.startsWith("http://127.0.0.1:") && "/global/app-assets/local-news-editor.html" in page)
        assertTrue(URL(page).readText().contains("Your local news"))

        start.pageCall("LocalNewsEditor") { it.invoke("setPicked", "harbour_town", true) }
        start.pageCall("LocalNewsEditor") { it.invoke("setPicked", "north_valley", true) }
        start.pageCall("LocalNewsEditor") { it.invoke("close") }
        assertTrue(start.shows("Harbour Town library opens on Sundays"))
        assertTrue(start.shows("North Valley school gets a new gym"))
        assertTrue(start.got("GET", "/news/local/harbour-town.json"))
        assertTrue(start.got("GET", "/news/local/north-valley.json"))
    }

    private fun webViewOf(start: AppStart): WebView {
        var found: WebView? = null
        start.runUntil { found = find(start.screen()); found != null }
        return found!!
    }

    private fun find(view: android.view.View): WebView? = when (view) {
        is WebView -> view.takeIf { shadowOf(it).getJavascriptInterface("LocalNewsEditor") != null }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SavedArticlesTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Signed in, an article's Bookmark saves it to the list service with the user's token (the service's list is
     * read back), and the Saved page, the feed of the saved articles, lists it.
     */
    @Test
    fun bookmarkedArticleIsInTheSavedList() {
        start.openLibrary()
        start.tap("News")
        assertTrue(start.shows("Harbour reopens after the storm"))
        start.signIn("reader@example.com", "northern-rivers")
        start.tap("Harbour reopens after the storm")
        start.tapShown(R.id.m_appbar_bookmark_button)
        assertTrue(start.got("PUT", "/news/lists/saved/harbour-news-501"))
        val put = start.server!!.recorded().last { it.method() == "PUT" }
        assertTrue(put.header("Authorization")!!.startsWith("Bearer ey"))
        assertTrue(start.got("GET", "/news/lists"))
        start.activities.last { !it.isFinishing }.onBackPressed()
        start.tap("Saved")
        assertTrue(start.runUntil { start.server!!.recorded().count { it.path() == "/news/lists/saved/feed.json" && it.header("Authorization") != null } > 0 })
        assertTrue(start.shows("Harbour reopens after the storm"))

        // An item added with properties carries them as the JSON body's "properties".
        val token = put.header("Authorization")!!.removePrefix("Bearer ")
        val add = ListApi(start.server!!.baseUrl() + "/news/lists", JsonSerialization.default) { token }
            .addRequest("saved", "harbour-news-502", mapOf("note" to "later"))
        assertEquals("PUT", add.method.name)
        assertEquals("""{"properties":{"note":"later"}}""", String(add.bytesToUpload!!))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsPaywallTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Signed out, on North Valley's feed for subscribers (one free article a month): the first article opens on
     * the meter, which counts it (the reader's strip, with the meter's notice over the article's end); the swiper's
     * next article is not readable and has the paywall page over it; opened from the list, it is refused with the
     * "no access" alert, whose Sign in opens the sign-in screen.
     */
    @Test
    fun meterThenNoAccessAlertWithSignIn() {
        start.openNorthValleyArticle()
        assertTrue(start.shows("0 of 1 free articles left"))
        assertTrue(start.shows("Subscribe"))
        assertTrue(start.runUntil { start.pagesWith("PaywallOverlay").any { it.endsWith("paywall-meter-overlay.html") } })

        (pager(start.screen()) ?: throw AssertionError("no pager on screen")).currentItem = 1
        assertTrue(start.runUntil { start.pagesWith("PaywallOverlay").any { it.endsWith("/paywall-overlay.html") } })

        start.activities.last { !it.isFinishing }.onBackPressed()
        start.tap("Farmers market moves indoors for winter")
        assertTrue(start.shows("For subscribers"))
        start.tap("Sign in")
        start.await<LoginActivity>()
    }

    private fun pager(view: View): ViewPager2? = when {
        !view.isShown -> null
        view is ViewPager2 -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { pager(view.getChildAt(it)) }
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class NewsPaywallAnalyticsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Analytics: the last free article opens under the meter's notice, so its page view waits and the overlay's
     * event is sent; signed in as the subscriber (the app's sign-in link), the article is the user's: the notice goes
     * and its page view is sent.
     */
    @Test
    fun overlayEventThenPageViewOnceReadable() {
        start.openNorthValleyArticle()
        assertTrue(start.runUntil { "Paymeter overlay: Display" in start.events() })
        val token = JSONObject(File(start.data, "accounts/users.json").readText()).getJSONArray("users").getJSONObject(0).getString("token")
        start.link("fi.selbenix.maggio.library.standalone://sign-in?token=$token&displayname=Riikka%20Reader")
        assertTrue(start.runUntil { "Article: page view started" in start.events() })
        assertTrue(start.events().indexOf("Paymeter overlay: Display") < start.events().indexOf("Article: page view started"))
        assertTrue(start.pagesWith("PaywallOverlay").isEmpty())
    }
}
