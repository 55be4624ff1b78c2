package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayerActivity
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The audio jobs beside the player (A2, A7-A10, A13, per-album settings) from the app's own start against the
// stand-in server serving a copy of stubs/data. One test a class: each class runs in its own JVM.

private fun AppStart.got(method: String, path: String, body: String = ""): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path && it.body().contains(body) } }

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class LiveAudioTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A10: the host asks the library's live audio player for a stream from the server; it plays in the live audio
     * service, the full-screen player shows it and pauses it, and the stream's analytics reach the server.
     */
    @Test
    fun hostStartsAStreamInTheFullScreenPlayer() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        start.tap("Close")
        start.tap("Accept")
        val player = BooksGateway.liveAudioPlayer()
        assertNotNull(player)
        val url = start.server!!.baseUrl() + "/live/harbour-radio.mp3"
        player!!.startPlayback(LiveAudioMetadata(url, "Harbour Radio", "Morning news", isLive = false), fullScreen = true)
        val screen = start.await<LiveAudioPlayerActivity>()
        assertTrue(start.shows("Harbour Radio") && start.shows("Morning news"))
        assertTrue(start.got("GET", "/live/harbour-radio.mp3"))
        assertTrue(start.runUntil { player.isPlaying() })
        assertTrue(start.got("POST", "/analytics/events", "Did start stream audio"))
        start.tap("Pause")
        assertTrue(start.runUntil { !player.isPlaying() && AppHost.find(screen.window.decorView, "Play") != null })
        assertTrue(start.got("POST", "/analytics/events", "Did end stream audio"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class AlbumSettingsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Per-album podcast settings: a series' episode filter and play order, set on its screen, shape its list. */
    @Test
    fun seriesSettingsFilterAndOrderItsEpisodes() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        start.tap("Close")
        start.tap("Accept")
        start.tap("Listen")
        start.tap("Podcasts")
        start.tap("Harbour Talk")
        start.tap("The Lighthouse Year")
        assertTrue(start.shows("35min"))
        AppHost.click(library.findViewById(fi.selbenix.booklibraryui.R.id.booklibraryui_detail_book_actions_button))
        start.tap("Mark as read")
        AppHost.dialog()!!.cancel()
        library.onBackPressed()
        assertTrue(start.shows("The Lighthouse Year, completed"))

        start.tap("Episode settings")
        start.tap("Show: All episodes")
        start.tap("Unplayed")
        assertTrue(start.runUntil { episodes(library) == listOf("Fishing in Winter", "Boats and Builders") })
        start.tap("Episode settings")
        start.tap("Order: Series order")
        start.tap("Reversed")
        assertTrue(start.runUntil { episodes(library) == listOf("Boats and Builders", "Fishing in Winter") })
    }

    private fun episodes(library: LibraryActivity): List<String> =
        start.texts(library).filter { it in listOf("Fishing in Winter", "The Lighthouse Year, completed", "Boats and Builders") }
}
