package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.host.AppHost
import fi.selbenix.host.AudioDevice
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.ui.LibraryActivity
import android.view.View
import android.widget.EditText
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.stubs.reader.StandInReaderActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The audio jobs beside the player (per-album settings among them) from the app's own start against the
// stand-in server serving a copy of stubs/data. One test a class: each class runs in its own JVM.

private const val LIGHTHOUSE_KEEPER = "00000000-0000-4000-8000-000000000101"
private const val TALES_FROM_THE_QUAY = "00000000-0000-4000-8000-000000000108"
private const val SUBSCRIBER_TOKEN = "Bearer eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJzdWIiOiJyZWFkZXJAZXhhbXBsZS5jb20iLCJpc3MiOiJhY2NvdW50LXNlcnZpY2UifQ."

/** The playlist name field of the dialog on top, set to [text]. */
private fun typeInDialog(text: String) =
    AppHost.dialog()!!.findViewById<EditText>(fi.selbenix.booklibraryui.R.id.booklibraryui_playlist_name_field).setText(text)

private fun AppStart.got(method: String, path: String, body: String = ""): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path && it.body().contains(body) } }

/** Launches the app, answers the launch alert and the privacy policy, and signs the subscriber in. */
private fun AppStart.openSignedIn(): LibraryActivity = signIn(openLibrary())

/** The settings page's Sign in, with the subscriber's account; back to the library. */
private fun AppStart.signIn(library: LibraryActivity): LibraryActivity {
    assertTrue(runUntil { library.findViewById<View>(R.id.m_appbar_settings_button) != null })
    library.findViewById<View>(R.id.m_appbar_settings_button).performClick()
    tap("Sign in")
    val login = await<LoginActivity>()
    login.findViewById<EditText>(R.id.m_email).setText("reader@example.com")
    login.findViewById<EditText>(R.id.m_password).setText("northern-rivers")
    tap("Sign in")
    assertTrue(runUntil { login.isFinishing })
    library.onBackPressed()
    return library
}

/** A request to the server's API as another device of the signed-in user makes it; the answer's JSON. */
private fun AppStart.asOtherDevice(method: String, path: String, body: String? = null): JSONObject {
    val connection = URL(server!!.baseUrl() + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Authorization", SUBSCRIBER_TOKEN)
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    assertEquals(200, connection.responseCode)
    return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
}

/** Registers another device of the signed-in user with the position sync service: its user and device keys. */
private fun AppStart.registerOtherDevice(): Pair<String, String> {
    val user = asOtherDevice("POST", "/books/positions/users", "{}").getString("user_key")
    val device = JSONObject().put("name", "Tablet").put("platform", "android").put("user_key", user)
    return user to asOtherDevice("POST", "/books/positions/devices", device.toString()).getString("device_key")
}

/** Another device's position of [content] ([mediaType], its [position] JSON) put on the server. */
private fun AppStart.uploadFromOtherDevice(device: String, content: String, mediaType: String, position: JSONObject) {
    val body = JSONObject()
        .put("content_key", JSONObject().put("content_id", content).put("media_type", mediaType))
        .put("device_key", device)
        .put("position", position)
        .put("time", "2026-12-01T10:00:00.000Z")
    asOtherDevice("POST", "/books/positions/positions", body.toString())
}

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
     * The host asks the library's live audio player for a stream from the server; it plays in the live audio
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

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class PositionSyncTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A signed-in reader's page turn reaches the position sync service, where the user's other device reads it;
     * that device's position of the book comes down to the app.
     */
    @Test
    fun positionsGoUpAndComeDownAcrossDevices() {
        start.openSignedIn()
        start.tap("The Lighthouse Keeper")
        start.tap("Download")
        start.tap("Read")
        start.await<StandInReaderActivity>()
        start.tap("Next")
        start.tap("Next")
        assertTrue(start.got("POST", "/books/positions/positions", LIGHTHOUSE_KEEPER))

        val (user, device) = start.registerOtherDevice()
        val ours = start.asOtherDevice("GET", "/books/positions/users/$user/positions").getJSONArray("positions").getJSONObject(0)
        assertEquals(LIGHTHOUSE_KEEPER, ours.getJSONObject("content_key").getString("content_id"))
        assertEquals(android.os.Build.MODEL, ours.getString("device_name"))

        val marker = JSONObject().put("chapter", 3).put("chapter_progress", 0.0).put("book_progress", 1.0).toString()
        start.uploadFromOtherDevice(device, LIGHTHOUSE_KEEPER, "epub", JSONObject().put("epub", JSONObject().put("data", marker)))
        start.tap("Previous")
        val sync = Provider.positionSyncService.get()!!.value!!
        assertTrue(start.runUntil(60.0) { sync.latestPositionOnOtherDevice(UUID.fromString(LIGHTHOUSE_KEEPER))?.epub?.data == marker })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class ProtectedAudioTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The protected chapter's DASH stream names the server's licence URL; the player asks it for a licence (the
     * signed-in user's token, the asset and key ids), the stand-in licence server refuses, and the player shows its
     * playback error.
     */
    @Test
    fun refusedLicenceShowsThePlayersError() {
        val library = start.openSignedIn()
        AppHost.frameOnClock()
        start.listenTo(library, "Voices of the Archipelago")
        val player = start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { "Chapter 1: The Ferry" in start.texts(player) })
        player.findViewById<View>(fi.selbenix.booklibraryui.R.id.audiobooks_toc_button).performClick()
        start.tap("Chapter 3: The Lighthouse")

        assertTrue(start.got("POST", "/books/drm/license", "00000000000040008000000000000133"))
        val licence = start.server!!.recorded().last { it.path() == "/books/drm/license" }
        assertEquals(SUBSCRIBER_TOKEN, licence.header("Authorization"))
        assertEquals("00000000-0000-4000-8000-000000000133", JSONObject(licence.body()).getString("AssetID"))
        assertTrue(start.runUntil { AppHost.dialog()?.let { AppHost.find(it.window!!.decorView, "Playback error") } != null })
        val message = AppHost.dialog()!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.startsWith("The audio could not be played.") && "403" in message)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class SyncedListeningPositionTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The user's other device listened further into the free audiobook; after a pause here, play asks whether to
     * stay or jump (both positions shown), and Jump plays on from the other device's chapter and time.
     */
    @Test
    fun playOffersTheOtherDevicesPosition() {
        val library = start.openLibrary()
        val (_, device) = start.registerOtherDevice()
        val other = JSONObject().put("audio", JSONObject().put("index", 2).put("position_in_file", 5000))
        start.uploadFromOtherDevice(device, TALES_FROM_THE_QUAY, "audio", other)
        start.signIn(library)
        AppHost.frameOnClock()
        start.listenTo(library, "Tales from the Quay")
        val player = start.await<AudiobookPlayerActivity>()
        val playPause = player.findViewById<View>(fi.selbenix.booklibraryui.R.id.audiobooks_play_pause_button)
        assertTrue(start.runUntil { livePlayer?.isPlaying == true && (livePlayer?.position?.positionInFile ?: 0L) >= 1000L })
        playPause.performClick()
        assertTrue(start.runUntil { livePlayer?.isPlaying == false })

        playPause.performClick()
        assertTrue(start.runUntil { AppHost.dialog()?.let { AppHost.find(it.window!!.decorView, "Jump") } != null })
        val message = AppHost.dialog()!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.endsWith(":21 on another device."))
        start.tap("Jump")
        assertTrue(start.runUntil { livePlayer?.isPlaying == true && livePlayer?.position?.index == 2 })
        assertTrue(start.runUntil { "Chapter 3: Home Port" in start.texts(player) })
        assertFalse((livePlayer?.position?.positionInFile ?: 0L) < 5000L)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class PlaylistsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A playlist made on another device comes down to the library; a track's "Add to playlist" adds to
     * it and makes a new one; the playlist's screen renames it, downloads its tracks, plays it and deletes it, each
     * change stored by the playlists service.
     */
    @Test
    fun playlistsSyncEditDownloadPlayAndDelete() {
        val library = start.openLibrary()
        val made = start.asOtherDevice("POST", "/books/playlists", JSONObject().put("name", "Road Trip")
            .put("tracks", org.json.JSONArray().put("00000000-0000-4000-8000-000000000221")).toString())
        start.signIn(library)
        start.tap("Library")
        assertTrue(start.shows("Road Trip"))

        start.tap("Listen")
        start.tap("Evening Tunes")
        start.tap("Night Harbour")
        start.tap("Add to playlist")
        start.tap("Road Trip")
        assertTrue(start.got("POST", "/books/playlists/" + made.getString("guid"), "00000000-0000-4000-8000-000000000222"))
        start.tap("Add to playlist")
        start.tap("New playlist")
        typeInDialog("Evening Walk")
        start.tap("OK")
        assertTrue(start.got("POST", "/books/playlists", "Evening Walk"))

        start.tap("Books")
        start.tap("Library")
        start.tap("Road Trip")
        assertTrue(start.shows("Dusk") && start.shows("Night Harbour"))
        start.tap("Rename")
        typeInDialog("Harbour Trip")
        start.tap("OK")
        assertTrue(start.got("POST", "/books/playlists/" + made.getString("guid"), "Harbour Trip"))
        start.tap("Download")
        val tracks = { start.server!!.recorded().count { it.method() == "GET" && it.path().startsWith("/books/files/audio/00000000-0000-4000-8000-00000000022") } }
        val download = library.findViewById<android.widget.Button>(fi.selbenix.booklibraryui.R.id.booklibraryui_playlist_download_button)
        assertTrue(start.runUntil { tracks() == 2 && download.text == "Downloaded" })

        start.tap("Dusk")
        start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { livePlayer?.isPlaying == true && livePlayer?.guid?.toString() == made.getString("guid") })
        assertEquals(2, tracks())
        start.activities.last().onBackPressed()
        start.tap("Delete")
        start.tap("Delete")
        assertTrue(start.got("DELETE", "/books/playlists/" + made.getString("guid")))
        assertTrue(start.runUntil { AppHost.findAny(start.screen(), "Rename") == null })
        assertEquals(listOf("Evening Walk"), Provider.playlistStore.get()!!.value!!.allPlaylists().map { it.name })
        start.tap("Library")
        assertTrue(start.runUntil { AppHost.findAny(start.screen(), "Evening Walk") != null && AppHost.findAny(start.screen(), "Harbour Trip") == null })
    }
}
