package fi.selbenix.maggio.library

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.reader.StandInReaderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import fi.selbenix.stubs.push.PushDelivery
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The menu drawer, links and push from the app's own start against the stand-in server serving a copy of
// stubs/data. One test a class: each class runs in its own JVM.

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class MenuDrawerTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** With the config's menu navigation the drawer lists the tab groups and a tap switches to one. */
    @Test
    fun menuDrawerListsTheTabGroupsAndSwitchesThem() {
        val config = start.data.resolve("appconfig/index.json")
        config.writeText(config.readText().replaceFirst("{", "{\"navigation_mode\": \"menu\","))
        val library = start.openLibrary()
        val pager = library.findViewById<ViewPager>(R.id.m_library_view_pager)
        assertEquals(0, pager.currentItem)

        start.tap("Menu")
        val drawer = library.findViewById<DrawerLayout>(R.id.m_menu_tab_navigator)
        val list = library.findViewById<View>(R.id.m_tabs_toc_list_view)
        // The drawer slides as the screen draws its frames (Robolectric draws none itself).
        val screen = library.window.decorView
        val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        assertTrue(start.runUntil { screen.draw(frame); drawer.isDrawerOpen(list) })
        start.tap("Listen")
        assertTrue(start.runUntil { screen.draw(frame); pager.currentItem == 1 && !drawer.isDrawerVisible(list) })
        assertEquals("Listen", library.findViewById<TextView>(R.id.m_tab_title_view).text.toString())
        // the Listen page on the screen (the pager keeps its neighbours laid out beside it)
        assertTrue(start.runUntil { AppHost.find(screen, "Songs of the Coast") != null })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class AdvertisingIdentifierTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Without Play services there is no advertising identifier; the app starts and its events go without one. */
    @Test
    fun analyticsGoOnWithoutTheAdvertisingIdentifier() {
        start.openLibrary()
        assertTrue(start.runUntil { start.server!!.recorded().any { it.method() == "POST" && it.path() == "/analytics/events" } })
        assertTrue(start.server!!.recorded().none { it.path() == "/analytics/events" && "AdvertisingId" in it.body() })
    }
}

/** The address the shown article page's web view was asked to load, once there is one. */
private fun AppStart.articlePage(): String? {
    fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    return find(screen())?.let { shadowOf(it).lastLoadedUrl }
}

/** A link tapped outside the app: the launch screen hands it to a new library screen, which is answered. */
private fun AppStart.openLink(url: String): LibraryActivity {
    val before = activities.size
    link(url)
    assertTrue(runUntil { activities.drop(before).any { it is LibraryActivity } })
    return activities.drop(before).last { it is LibraryActivity } as LibraryActivity
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class UniversalLinkTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The config's parser maps links to a podcast episode, an article and an edition's page, which open; a link it
     * does not know opens nothing.
     */
    @Test
    fun linksOpenWhatTheParserNamesAndUnknownOnesNothing() {
        start.openLibrary()
        val unknown = start.openLink("fi.selbenix.maggio.library.standalone://open/nothing/here")
        assertTrue(start.shows("New books"))
        assertTrue(start.otherIntents.none { it.action == Intent.ACTION_VIEW })
        assertTrue(unknown.supportFragmentManager.fragments.none { it is BookDetailsFragment })

        start.openLink("fi.selbenix.maggio.library.standalone://open/episode/harbour-talk-312")
        assertTrue(start.shows("The Lighthouse Year"))
        assertTrue(start.shows("35min"))
        assertTrue(start.server!!.recorded().any { it.path() == "/books/podcasts/query" && it.query() == "episode_rss_guid=harbour-talk-312" })

        start.openLink("fi.selbenix.maggio.library.standalone://open/article/harbour-news-502")
        assertTrue(start.runUntil { start.articlePage()?.endsWith("/00000000-0000-4000-8000-000000000502/") == true })

        start.openLink("fi.selbenix.maggio.library.standalone://open/edition/00000000-0000-4000-8000-000000000401/2")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.runUntil { "Page 2 of 3" in start.texts(reader) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class PushNotificationTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The permission is asked at launch; the push service's token is registered with the auto-enabled topic and
     * stored for the analytics; a message becomes a notification on the app's channel, and tapping it opens its
     * article; one naming a web page opens that in the browser.
     */
    @Test
    fun pushMessageBecomesANotificationThatOpensItsUrl() {
        val library = start.openLibrary()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(library).lastRequestedPermission?.requestedPermissions?.toList())

        AppHost.deliverToApp(PushDelivery.tokenIntent(start.app.packageName))
        val token = AndroidVersionUtils.legacyPreferences(start.app).getString("push_instance_token", null)!!
        assertTrue(start.runUntil {
            start.server!!.recorded().any { it.path() == "/push/register" && token in it.body() && "[\"news\"]" in it.body() }
        })

        val article = mapOf("topic" to "news", "title" to "Ferry news", "body" to "A new route.", "publisher-item-id" to "harbour-news-502")
        assertEquals(1, AppHost.push(article).size)
        val manager = start.app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("default", notification.channelId)
        assertEquals("Ferry news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(manager.getNotificationChannel("default") != null)
        AppHost.tapNotification("Ferry news")
        assertTrue(start.runUntil { start.articlePage()?.endsWith("/00000000-0000-4000-8000-000000000502/") == true })
        assertTrue(library.isDestroyed)

        val url = start.server!!.baseUrl() + "/pages/terms.html"
        AppHost.push(mapOf("topic" to "news", "title" to "Storm tonight", "external-browser-url" to url))
        AppHost.tapNotification("Storm tonight")
        assertTrue(start.runUntil { start.otherIntents.any { it.action == Intent.ACTION_VIEW && it.dataString == url } })
    }
}
