package fi.selbenix.maggio.library

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerService
import fi.selbenix.host.AppHost
import fi.selbenix.host.AudioDevice
import fi.selbenix.host.PlayFakes
import fi.selbenix.host.StartedServices
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import fi.selbenix.booklibraryui.R as BooksR

// The audio jobs from the app's own start against the stand-in server serving a copy of
// stubs/data, signed out, on the host's audio device (an MP3 decoder, an audio output in real time). One test a
// class: each class runs in its own JVM.

/** Launches the app, answers the config's alert and the privacy policy, and waits for the Featured tab's rows. */
internal fun AppStart.openLibrary(): LibraryActivity {
    startServer()
    launch()
    val library = await<LibraryActivity>()
    tap("Close")
    tap("Accept")
    assertTrue(shows("New books"))
    return library
}

/** Opens [title]'s details from the shown list and taps its Listen button, once the details show it. */
internal fun AppStart.listenTo(library: LibraryActivity, title: String) {
    tap(title)
    assertTrue(runUntil { library.findViewById<View>(BooksR.id.book_details_listen_button)?.isShown == true })
    library.findViewById<View>(BooksR.id.book_details_listen_button).performClick()
}

/** The player screen's view [id] as text. */
internal fun AudiobookPlayerActivity.label(id: Int): String = findViewById<TextView>(id).text.toString()

/** The library's live player. */
internal val livePlayer: AudiobookPlayer?
    get() = Provider.audiobookLibrary.get()?.livePlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class PlayAudiobookTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The free audiobook's Listen opens the full player, which fetches its download info and plays its first
     * chapter from the server (the elapsed time advances); next and previous change the chapter, the table of
     * contents plays the chosen one, and the seek bar moves in the chapter.
     */
    @Test
    fun playSkipTocAndSeek() {
        val library = start.openLibrary()
        AppHost.frameOnClock()
        start.listenTo(library, "Tales from the Quay")
        val player = start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { "Chapter 1: Low Tide" in start.texts(player) })
        assertTrue(start.server!!.recorded().any { it.path() == "/books/book/00000000-0000-4000-8000-000000000108.json" })
        assertTrue(start.runUntil { player.label(BooksR.id.audiobooks_seek_bar_position_label) == "0:02" })
        assertTrue(start.server!!.recorded().any { it.path() == "/books/files/audio/00000000-0000-4000-8000-000000000181.mp3" })

        player.findViewById<View>(BooksR.id.audiobooks_skip_next_button).performClick()
        assertTrue(start.runUntil { "Chapter 2: The Net Loft" in start.texts(player) && livePlayer?.isPlaying == true })
        player.findViewById<View>(BooksR.id.audiobooks_skip_previous_button).performClick()
        assertTrue(start.runUntil { "Chapter 1: Low Tide" in start.texts(player) && livePlayer?.isPlaying == true })

        player.findViewById<View>(BooksR.id.audiobooks_toc_button).performClick()
        start.tap("Chapter 3: Home Port")
        assertTrue(start.runUntil { player.label(BooksR.id.audiobooks_track_title_label) == "Chapter 3: Home Port" })

        val seekBar = player.findViewById<SeekBar>(BooksR.id.audiobooks_position_seek_bar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 6000
        listener.onStopTrackingTouch(seekBar)
        assertTrue(start.runUntil { (livePlayer?.position?.positionInFile ?: 0L) >= 6000L })
        assertEquals(2, livePlayer?.position?.index)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class BackgroundPlaybackTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Playing starts the playback service in the foreground with the playing notification; its pause action
     * pauses, the media session's play plays, audio becoming noisy pauses, a passing loss of audio focus pauses and
     * its return resumes; the player's analytics events reach the server.
     */
    @Test
    fun serviceNotificationSessionFocusAndNoisy() {
        val library = start.openLibrary()
        AppHost.frameOnClock()
        start.listenTo(library, "Tales from the Quay")
        start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { livePlayer?.isPlaying == true && StartedServices.running(AudiobookPlayerService::class.java) != null })
        val service = StartedServices.running(AudiobookPlayerService::class.java)!!
        assertTrue(start.runUntil { shadowOf(service).lastForegroundNotification != null })
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Tales from the Quay", shadowOf(notification).contentTitle)
        assertEquals("Chapter 1: Low Tide", shadowOf(notification).contentText)
        val controller = MediaControllerCompat(start.app, service.sessionToken!!)
        assertTrue(start.runUntil { controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING })

        // the notification's actions, as the notification shows them now
        val tap = { action: String ->
            assertTrue(start.runUntil { shadowOf(start.app.getSystemService(NotificationManager::class.java)).allNotifications.any { n -> n.actions.any { it.title == action } } })
            shadowOf(start.app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions.single { it.title == action }.actionIntent.send()
        }
        tap("Pause")
        assertTrue(start.runUntil { livePlayer?.isPlaying == false && controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED })
        tap("Play")
        assertTrue(start.runUntil { livePlayer?.isPlaying == true && controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING })

        start.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(start.runUntil { livePlayer?.isPlaying == false })
        tap("Play")
        assertTrue(start.runUntil { livePlayer?.isPlaying == true })
        val focus = shadowOf(start.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(start.runUntil { livePlayer?.isPlaying == false })
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(start.runUntil { livePlayer?.isPlaying == true })
        assertTrue(start.runUntil { start.server!!.recorded().any { "playbackStartedEvent" in it.body() } })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class PausedPlayerReturnTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Paused in the player, the audiobook stays paused when the player comes back from the background. */
    @Test
    fun pausedPlaybackStaysPausedWhenThePlayerReturns() {
        val (_, player) = start.playFreeAudiobook()
        // A press while the stream rebuffers (shown as not playing) toggles to play, so it is pressed again until playback stays paused.
        val playPause = player.findViewById<View>(BooksR.id.audiobooks_play_pause_button)
        assertTrue((1..3).any { playPause.performClick(); start.runUntil { livePlayer?.isPlaying == false } && !start.runUntil(1.0) { livePlayer?.isPlaying == true } })
        start.controllers.last { it.get() === player }.pause().stop().restart().resume()
        assertFalse(start.runUntil(3.0) { livePlayer?.isPlaying == true })
    }
}

/** Opens the free audiobook's player from the Featured tab and waits until it plays. */
internal fun AppStart.playFreeAudiobook(): Pair<LibraryActivity, AudiobookPlayerActivity> {
    val library = openLibrary()
    AppHost.frameOnClock()
    listenTo(library, "Tales from the Quay")
    val player = await<AudiobookPlayerActivity>()
    assertTrue(runUntil { livePlayer?.isPlaying == true })
    return library to player
}

/** The shown view [id] of [activity]'s screen (the first one when several are shown). */
internal fun shownView(activity: Activity, id: Int): View? {
    fun search(view: View): View? {
        if (!view.isShown) return null
        if (view.id == id) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { search(group.getChildAt(it)) } }
    }
    return search(activity.window.decorView)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class PlaybackSpeedTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The player's speed button offers the speeds; the chosen one plays and shows on the button. */
    @Test
    fun chosenSpeedPlays() {
        val (_, player) = start.playFreeAudiobook()
        assertEquals("1x", player.label(BooksR.id.audiobooks_speed_button))
        player.findViewById<View>(BooksR.id.audiobooks_speed_button).performClick()
        start.tap("1.5x")
        assertTrue(start.runUntil { livePlayer?.playbackState?.playbackSpeed == 1.5f && livePlayer?.isPlaying == true })
        assertEquals("1.5x", player.label(BooksR.id.audiobooks_speed_button))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class SleepTimerTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The sleep timer's 5 min counts down on the timer button and pauses playback when it runs out. */
    @Test
    fun timerPausesPlayback() {
        val (_, player) = start.playFreeAudiobook()
        val button = player.findViewById<View>(BooksR.id.audiobooks_sleep_timer_icon_button)
        button.performClick()
        start.tap("5 min")
        assertTrue(start.runUntil { button.contentDescription == "Sleep timer: 5:00 left" || button.contentDescription == "Sleep timer: 4:59 left" })
        // the device clock on by the timer's 5 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(start.runUntil { livePlayer?.isPlaying == false && button.contentDescription == "Sleep timer" })
        assertEquals(0, livePlayer?.position?.index)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class MiniplayerTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * With the player closed the top bar's miniplayer, the only one shown, shows what plays; it pauses, plays, opens
     * the player and closes.
     */
    @Test
    fun playsPausesOpensAndCloses() {
        val (library, player) = start.playFreeAudiobook()
        player.findViewById<View>(BooksR.id.audiobooks_close_button).performClick()
        assertTrue(start.runUntil { player.isFinishing && shownView(library, BooksR.id.booklibraryui_miniplayer) != null })
        fun shown(view: View): List<View> = if (!view.isShown) emptyList() else listOfNotNull(view.takeIf { it.id == BooksR.id.booklibraryui_miniplayer }) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } } ?: emptyList())
        assertEquals(listOf(R.id.m_top_bar_miniplayer_container), shown(library.window.decorView).map { (it.parent as View).id })
        assertEquals("Chapter 1: Low Tide", (shownView(library, BooksR.id.booklibraryui_miniplayer_title) as TextView).text.toString())
        assertTrue(start.runUntil { livePlayer?.isPlaying == true })

        shownView(library, BooksR.id.booklibraryui_miniplayer_play_pause)!!.performClick()
        assertTrue(start.runUntil { livePlayer?.isPlaying == false })
        shownView(library, BooksR.id.booklibraryui_miniplayer_play_pause)!!.performClick()
        assertTrue(start.runUntil { livePlayer?.isPlaying == true })

        shownView(library, BooksR.id.booklibraryui_miniplayer)!!.performClick()
        assertTrue(start.runUntil { start.activities.count { it is AudiobookPlayerActivity && !it.isFinishing } == 1 })
        start.activities.last { it is AudiobookPlayerActivity }.finish()

        // paused (the audiobook's chapters are short: closing while a chapter ends would race the next one's start)
        assertTrue(start.runUntil { shownView(library, BooksR.id.booklibraryui_miniplayer_close) != null })
        shownView(library, BooksR.id.booklibraryui_miniplayer_play_pause)!!.performClick()
        assertTrue(start.runUntil { livePlayer?.isPlaying == false })
        shownView(library, BooksR.id.booklibraryui_miniplayer_close)!!.performClick()
        assertTrue(start.runUntil { shownView(library, BooksR.id.booklibraryui_miniplayer) == null })
        assertTrue(livePlayer?.isPlaying == false)
        // closed: no player to restore after a restart
        assertTrue(start.runUntil { !File(start.app.filesDir, "player_state.json").exists() })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RestartRestoresPlayerTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The first run: the audiobook's second chapter plays and is paused; the app's files are kept for the restart. */
    @Test
    fun a_firstRunPausesInTheSecondChapter() {
        val (_, player) = start.playFreeAudiobook()
        player.findViewById<View>(BooksR.id.audiobooks_skip_next_button).performClick()
        assertTrue(start.runUntil { player.label(BooksR.id.audiobooks_track_title_label) == "Chapter 2: The Net Loft" && player.label(BooksR.id.audiobooks_seek_bar_position_label) == "0:01" })
        player.findViewById<View>(BooksR.id.audiobooks_play_pause_button).performClick()
        // saved once paused: the second chapter (index 1), half a second or more into it
        val state = File(start.app.filesDir, "player_state.json")
        val saved = { Regex("\"index\":1,\"position_in_file\":(\\d+)").find(if (state.isFile) state.readText() else "")?.groupValues?.get(1)?.toLong() ?: 0L }
        assertTrue(start.runUntil { livePlayer?.isPlaying == false && saved() >= 500L })
        val kept = Files.createTempDirectory("first-run").toFile()
        // as the process ends here: a file the app is writing at this moment is left out
        start.app.filesDir.copyRecursively(kept) { _, _ -> OnErrorAction.SKIP }
        System.setProperty(FIRST_RUN_FILES, kept.path)
    }

    /**
     * After a restart: a new process (another Robolectric sandbox: the app's classes and their state anew) on the
     * first run's files opens the player on the chapter it was paused in, at its offset, once the library is ready.
     */
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.restarted"])
    fun b_restartOpensTheLastPlayer() {
        val kept = File(System.getProperty(FIRST_RUN_FILES) ?: throw AssertionError("the first run did not run before"))
        kept.copyRecursively(start.app.filesDir, overwrite = true)
        assertEquals(null, livePlayer)
        start.startServer()
        start.launch()
        val player = start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { player.label(BooksR.id.audiobooks_track_title_label) == "Chapter 2: The Net Loft" })
        assertEquals(1, livePlayer?.position?.index)
        // where it was paused, not at the chapter's start
        assertTrue((livePlayer?.position?.positionInFile ?: 0L) >= 500L)
    }

    private companion object {
        const val FIRST_RUN_FILES = "restart.first-run-files"
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class, AudioDevice.RealTimeAudioTrack::class],
)
class AlbumDownloadTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The free album's Download fetches its tracks for offline; its Listen then plays them from the device. */
    @Test
    fun downloadedAlbumPlaysFromTheDevice() {
        val library = start.openLibrary()
        AppHost.frameOnClock()
        start.tap("Listen")
        start.tap("Evening Tunes")
        assertTrue(start.shows("Download"))
        start.tap("Download")
        assertTrue(start.shows("Downloaded"))
        val tracks = { start.server!!.recorded().count { it.path().startsWith("/books/files/audio/00000000-0000-4000-8000-00000000022") } }
        assertEquals(2, tracks())

        library.findViewById<View>(BooksR.id.book_details_listen_button).performClick()
        val player = start.await<AudiobookPlayerActivity>()
        assertTrue(start.runUntil { player.label(BooksR.id.audiobooks_track_title_label) == "1. Dusk" && player.label(BooksR.id.audiobooks_seek_bar_position_label) == "0:02" })
        assertEquals(2, tracks())
    }
}
