package fi.selbenix.maggio.library

import android.webkit.WebView
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

// The news reader's account and area jobs (N6 saved articles, N7 local news, P4 the news paywall, D1 news ads) from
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
     * N7: the Local page opens on the editor (no areas picked yet), the asset pack's page served by the page's local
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
