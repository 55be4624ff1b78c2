package fi.selbenix.maggio.library

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity
import fi.selbenix.host.AppHost
import fi.selbenix.host.AudioDevice
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import fi.selbenix.booklibraryui.R as BooksR

// The audio jobs (A1, A3-A6, A11, A12, A14) from the app's own start against the stand-in server serving a copy of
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
     * A1: the free audiobook's Listen opens the full player, which fetches its download info and plays its first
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
