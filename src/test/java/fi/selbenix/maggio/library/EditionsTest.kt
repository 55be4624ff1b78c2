package fi.selbenix.maggio.library

import android.view.View
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.reader.StandInReaderActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The issue jobs (the issue catalogue, shelf and springboard, opening an issue with the access check, its download by
// manifest, the stand-in reader driven by the rule engine and the heatmap, bookmarks) from the app's own start against
// the stand-in server serving stubs/data.

private const val FREE_ISSUE = "00000000-0000-4000-8000-000000000401"
private const val PAID_ISSUE = "00000000-0000-4000-8000-000000000412"

/**
 * Launches the app, answers the privacy policy and the launch alert, and opens the Issues page (the bottom bar holds
 * five groups: the config's Saved group is left out for it).
 */
private fun AppStart.openIssues(): LibraryActivity {
    val config = data.resolve("appconfig/index.json")
    config.writeText(config.readLines().filterNot { "\"identifier\": \"saved\", \"name\"" in it }.joinToString("\n"))
    launch()
    val library = await<LibraryActivity>()
    val accept = app.getString(R.string.m_privacy_policy_accept)
    if (runUntil(5.0) { accept in texts(library) }) {
        var view = viewWithText(library, accept)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }
    if (runUntil(5.0) { AppHost.dialog() != null }) tap("Close")
    tap("Issues")
    return library
}

/** The reader shows page [number] and its image, which the page's render operation decoded. */
private fun AppStart.showsPage(reader: StandInReaderActivity, number: Int): Boolean =
    runUntil { "Page $number of 3" in texts(reader) && AppHost.find(reader.window.decorView, "Page $number image") != null }

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class IssueShelfTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The organisations' feeds make the shelf (the latest issue's cover first) and the springboard's groups
     * (free issues readable while signed out); a later sync asks the feed's hash diff, whose new issue then shows.
     */
    @Test
    fun shelfAndSpringboardFromTheFeedsAndTheirDiff() {
        start.startServer()
        val library = start.openIssues()
        assertTrue(start.runUntil { "Latest: Coast Monthly February" in start.texts(library) })
        assertTrue(start.runUntil { "Harbour Weekly 3/2026" in start.texts(library) })
        assertTrue(start.server!!.recorded().any { it.path() == "/editions/covers/412.png" })

        start.tap("Shelf")
        assertTrue(start.runUntil { listOf("Your issues", "Harbour Weekly 1/2026", "Coast Monthly January", "Available to buy").all { it in start.texts(library) } })

        File(start.data, "editions/orgs/harbour/diff/harbour-2").writeText(
            """{"issues_hash": "harbour-3", "previous_issues_hash": "harbour-2", "issues_diff": [{"op": "add", "issue":
               {"guid": "00000000-0000-4000-8000-000000000404", "name": "Harbour Weekly 4/2026", "product_tag": "harbour-weekly",
                "org": "harbour", "published_at": "2026-03-01T06:00:00+02:00", "is_available_free": true,
                "master_cover": {"url": "${start.server!!.baseUrl()}/editions/covers/401.png", "width": 60, "height": 80}}}]}""")
        LibrarySyncHolder.librarySync().syncIssues()
        assertTrue(start.runUntil { start.server!!.recorded().any { it.path() == "/editions/orgs/harbour/diff/harbour-2" } })
        start.tap("Latest")
        assertTrue(start.runUntil { "Latest: Harbour Weekly 4/2026" in start.texts(library) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class OpenIssueTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A free issue's download info is asked without a credential and its pages are downloaded by
     * the manifest it names; the issue opens in the reader, whose pages the rule engine's render operations draw,
     * and the pages seen reach the analytics endpoint (the heatmap of the reader's view model).
     */
    @Test
    fun freeIssueDownloadsAndOpensInTheReader() {
        start.startServer()
        start.openIssues()
        start.tap("Shelf")
        start.tap("Harbour Weekly 1/2026")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.showsPage(reader, 1))
        val info = start.server!!.recorded().first { it.path() == "/editions/download/$FREE_ISSUE.json" }
        assertTrue(info.header("Authorization") == null)
        assertTrue(start.server!!.recorded().any { it.path() == "/editions/issues/$FREE_ISSUE/manifest.json" })
        assertTrue(start.server!!.recorded().any { it.path() == "/editions/pages/3.png" })

        start.tap("Next")
        assertTrue(start.showsPage(reader, 2))
        reader.finish()
        assertTrue(start.runUntil {
            start.server!!.recorded().any { "Did view edition page" in it.body() && FREE_ISSUE in it.body() }
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class PaidIssueTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A paid issue is refused while signed out with the no-access dialog (no credential: its download info is
     * not asked); with a token the data does not entitle, the server answers 403 and the dialog shows again.
     */
    @Test
    fun paidIssueIsRefusedSignedOutAndForAnUnentitledToken() {
        start.startServer()
        val library = start.openIssues()
        start.tap("Shelf")
        start.tap("Coast Monthly February")
        assertTrue(start.runUntil { AppHost.dialog() != null && AppHost.find(start.screen(), "No access") != null })
        assertFalse(start.server!!.recorded().any { it.path() == "/editions/download/$PAID_ISSUE.json" })
        start.tap("Close")

        Provider.static.userProfile.setTokenAuthorization("visitor-without-a-subscription")
        start.tap("Coast Monthly February")
        assertTrue(start.runUntil { AppHost.dialog() != null && AppHost.find(start.screen(), "No access") != null })
        val refused = start.server!!.recorded().first { it.path() == "/editions/download/$PAID_ISSUE.json" }
        assertTrue(refused.header("Authorization") == "Bearer visitor-without-a-subscription")
        assertFalse(start.activities.any { it is StandInReaderActivity })
        assertTrue(library.findViewById<View>(R.id.m_springboard_grid) != null)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class EditionBookmarkTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A page the reader bookmarks shows in Bookmarks, which opens its issue at that page. */
    @Test
    fun bookmarkedPageOpensFromTheBookmarks() {
        start.startServer()
        start.openIssues()
        start.tap("Shelf")
        start.tap("Coast Monthly January")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.showsPage(reader, 1))
        start.tap("Next")
        start.tap("Next")
        start.tap("Bookmark")
        reader.finish()

        start.tap("Bookmarks")
        start.tap("Coast Monthly January, page 3")
        val again = start.runUntil { start.activities.count { it is StandInReaderActivity && !it.isFinishing } == 1 }
        assertTrue(again)
        assertTrue(start.showsPage(start.activities.last { it is StandInReaderActivity } as StandInReaderActivity, 3))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class EditorialPicksTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The config's editorial picks show with their banners and headlines; a pick opens its issue at its page. */
    @Test
    fun pickOpensItsIssueAtItsPage() {
        start.startServer()
        val library = start.openIssues()
        start.tap("Picks")
        assertTrue(start.runUntil { listOf("Editor's pick", "Ice on the quay", "Lighthouses of the outer islands").all { it in start.texts(library) } })
        start.tap("Lighthouses of the outer islands")
        val reader = start.await<StandInReaderActivity>()
        assertTrue("Coast Monthly January" in start.texts(reader))
        assertTrue(start.showsPage(reader, 3))
    }
}
