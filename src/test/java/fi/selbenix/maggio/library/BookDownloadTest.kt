package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import fi.selbenix.ads.AdView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.download.BookDownloadInfoDownload
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.reader.StandInReaderActivity
import fi.selbenix.stubs.server.Response
import java.io.File
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// The EPUB books' jobs (open with the access check, download, cancel, delete; ads in the reader) from the
// app's own start against the stand-in server serving stubs/data, signed out.

private const val FREE_EPUB = "00000000-0000-4000-8000-000000000101"
private const val PAID_EPUB = "00000000-0000-4000-8000-000000000102"
private const val FREE_EPAPER = "00000000-0000-4000-8000-000000000401"
private const val PAID_EPAPER = "00000000-0000-4000-8000-000000000412"

/** The first visible view in [view] that shows [text]. */
private fun visible(view: View, text: String): View? {
    if (!view.isShown) return null
    if (view is TextView && view.text.toString() == text) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) visible(view.getChildAt(i), text)?.let { return it }
    return null
}

/** Taps what shows [text], as a touch would: the nearest clickable view holding it. */
private fun tap(activity: Activity, text: String) {
    var view: View = visible(activity.window.decorView, text) ?: throw AssertionError("nothing shows $text")
    while (!view.isClickable) view = view.parent as View
    view.performClick()
}

/** Accepts the privacy policy and opens the details of the Featured tab's book [title], once its metadata is shown. */
private fun AppStart.openDetails(library: LibraryActivity, title: String) {
    val accept = app.getString(R.string.m_privacy_policy_accept)
    if (runUntil(5.0) { accept in texts(library) }) tap(library, accept)
    assertTrue(runUntil { title in texts(library) })
    tap(library, title)
    assertTrue(runUntil { downloadLabel(library).isNotEmpty() })
}

/** The details screen's download button label, empty before the screen has its metadata. */
private fun downloadLabel(library: Activity): String =
    library.findViewById<TextView>(R.id.booklibraryui_detail_secondary_download_button_label)?.text?.toString().orEmpty()

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class OpenBookTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A paid EPUB is refused while signed out (nothing is asked of the server, nothing opens); a free one is
     * downloaded and opens in the stand-in reader, which shows its title and chapters; a page turn reaches the
     * library's positions and the analytics endpoint, and the book's cover shows the progress when the library is back.
     */
    @Test
    fun freeEpubOpensInTheReaderAndPaidOneIsRefused() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        start.openDetails(library, "Northern Rivers")
        tap(library, "Read")
        assertFalse(start.runUntil(3.0) { start.activities.any { it is StandInReaderActivity } })
        assertTrue(start.server!!.recorded().none { PAID_EPUB in it.path() })

        tap(library, "Featured")
        start.openDetails(library, "The Lighthouse Keeper")
        tap(library, "Read")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.texts(reader).containsAll(listOf("The Lighthouse Keeper", "The Island", "The Logbook", "Morning Light")))
        assertTrue(start.server!!.recorded().any { it.path() == "/books/files/$FREE_EPUB.epub.enc" })

        tap(reader, "Next")
        assertTrue("Page 2 of 4" in start.texts(reader))
        var chapter: Int? = null
        Provider.bookLibrary.get()!!.positions(Guid.newGuid(FREE_EPUB)!!) { marker, _, _ -> chapter = marker?.chapterIndex }
        assertTrue(start.runUntil { chapter == 1 })
        assertTrue(start.runUntil { start.server!!.recorded().any { "Did change book page" in it.body() } })

        // Back from the reader (the library comes to the front again), the details cover shows how far it is read.
        reader.finish()
        start.controllers.first { it.get() === library }.pause().resume()
        assertTrue(start.runUntil { "50\u200A%" in start.texts(library) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class OpenEpaperBookTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * An e-paper book (an Editions issue): the paid Coast Monthly February is refused while signed out (its issue is
     * not asked for); the free Harbour Weekly 1/2026 is downloaded through the app's Editions and opens in the reader.
     */
    @Test
    fun freeIssueOpensInTheReaderAndPaidOneIsRefused() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        start.tap("Close")
        start.tap("Accept")
        start.tap("Coast Monthly February")
        start.tap("Read")
        assertFalse(start.runUntil(3.0) { start.activities.any { it is StandInReaderActivity } })
        assertTrue(start.server!!.recorded().none { it.path() == "/editions/download/$PAID_EPAPER.json" })

        start.tap("Featured")
        start.tap("Harbour Weekly 1/2026")
        start.tap("Read")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.runUntil { start.texts(reader).containsAll(listOf("Harbour Weekly 1/2026", "Page 1 of 3")) })
        assertTrue(start.server!!.recorded().any { it.path() == "/editions/download/$FREE_EPAPER.json" })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class DownloadBookTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A download is cancelled (nothing is kept), then made, listed under my library's Downloaded and deleted. */
    @Test
    fun downloadCancelListAndDelete() {
        start.startServer()
        // The book's file waits until the test lets it go, so its download can be cancelled.
        val gate = CountDownLatch(1)
        start.server!!.handle("/books/files/") { request ->
            gate.await(20, TimeUnit.SECONDS)
            Response(200, mapOf("Content-Type" to "application/octet-stream"), File(start.data, request.path()).readBytes())
        }
        start.launch()
        val library = start.await<LibraryActivity>()
        start.openDetails(library, "The Lighthouse Keeper")
        val downloadButton = library.findViewById<View>(R.id.booklibraryui_detail_secondary_download_button)

        downloadButton.performClick()
        assertTrue(start.runUntil { downloadLabel(library) == "Cancel download" })
        downloadButton.performClick()
        assertTrue(start.runUntil { downloadLabel(library) == "Download" })
        gate.countDown()
        assertFalse(start.runUntil(2.0) { downloadLabel(library) != "Download" })
        val book = File(start.app.filesDir, "richie-booklibraryui/epubs/$FREE_EPUB/book.epub")
        assertFalse(book.exists())

        downloadButton.performClick()
        assertTrue(start.runUntil { downloadLabel(library) == "Downloaded" })
        assertTrue(book.isFile)

        tap(library, "Library")
        assertTrue(start.runUntil { visible(library.window.decorView, "All") != null })
        tap(library, "All")
        assertTrue(start.runUntil { visible(library.window.decorView, "Currently reading") != null })
        tap(library, "Downloaded")
        assertTrue(start.runUntil { "The Lighthouse Keeper" in start.texts(library) })

        tap(library, "The Lighthouse Keeper")
        assertTrue(start.runUntil { downloadLabel(library) == "Downloaded" })
        library.findViewById<View>(R.id.booklibraryui_detail_book_actions_button).performClick()
        val actions = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val delete = (0 until actions.adapter.count).first { actions.adapter.getItem(it) == "Delete downloaded e-book" }
        actions.performItemClick(null, delete, delete.toLong())
        assertTrue(start.runUntil { downloadLabel(library) == "Download" })
        assertFalse(book.exists())
        assertNull(Provider.bookLibrary.get()!!.epubLibrary.book(Guid.newGuid(FREE_EPUB)!!))
    }

    private fun findList(view: View): ListView? {
        if (view is ListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class DownloadRefusedTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Error paths: a paid book's download info is refused signed out (no access) and with a token the server
     * does not list (no entitlements); a file that the info's key does not decrypt is not kept.
     */
    @Test
    fun refusedInfoAndWrongKeyLoadNothing() {
        val info = File(start.data, "books/book/$FREE_EPUB.json")
        info.writeText(info.readText().replace(Regex("\"epub_key\": \"[^\"]+\""), "\"epub_key\": \"AAAAAAAAAAAAAAAAAAAAAA==\""))
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        start.openDetails(library, "The Lighthouse Keeper")

        val requirements = Provider.bookLibrary.get()!!.downloadRequirements
        assertEquals(FailureReason.NoAccess, infoFailure(requirements))
        val otherToken = object : TokenProvider {
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) =
                callback("someone-else")
        }
        assertEquals(FailureReason.NoEntitlements, infoFailure(requirements.copy(tokenProvider = otherToken)))

        library.findViewById<View>(R.id.booklibraryui_detail_secondary_download_button).performClick()
        assertTrue(start.runUntil { start.server!!.recorded().any { it.path() == "/books/files/$FREE_EPUB.epub.enc" } })
        assertFalse(start.runUntil(3.0) { downloadLabel(library) == "Downloaded" })
        assertFalse(File(start.app.filesDir, "richie-booklibraryui/epubs/$FREE_EPUB/book.epub").exists())
    }

    private fun infoFailure(requirements: BookDownload.DownloadRequirements): FailureReason? {
        var result: FailureReason? = null
        BookDownloadInfoDownload(requirements).downloadInfoForGuid(Guid.newGuid(PAID_EPUB)!!, MediaKind.BOOK, false,
            object : BookDownloadInfoDownload.Listener {
                override fun onDownloadCompleted(info: DownloadInfo, token: String?) = throw AssertionError("refused info was read")
                override fun onDownloadFailed(reason: FailureReason) {
                    result = reason
                }
            })
        start.runUntil { result != null }
        return result
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ReaderAdsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The book's ad placements (before its second chapter, after its last) come from the ad service, and the
     * reader shows the ad service's view of each ad as a page of its own there.
     */
    @Test
    fun adsShowBeforeAndAfterTheChaptersTheirPlacementsName() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        start.openDetails(library, "The Lighthouse Keeper")
        tap(library, "Read")
        val reader = start.await<StandInReaderActivity>()
        assertTrue(start.runUntil { "Page 1 of 6" in start.texts(reader) })
        assertTrue(start.server!!.recorded().any { it.path() == "/books/ads/ads_for_books.json" && FREE_EPUB in it.body() })

        tap(reader, "Next")
        assertTrue("Advertisement" in start.texts(reader))
        assertTrue(start.runUntil { adPage(reader)?.endsWith("00000000-0000-4000-8000-00000000a001/index.html") == true })
        tap(reader, "Next")
        assertTrue("The Logbook" in start.texts(reader).drop(5))

        tap(reader, "Morning Light")
        tap(reader, "Next")
        assertTrue("Page 6 of 6" in start.texts(reader))
        assertTrue(start.runUntil { adPage(reader)?.endsWith("00000000-0000-4000-8000-00000000a002/index.html") == true })
    }

    /** The page the ad view on screen loaded, null when none shows. */
    private fun adPage(activity: Activity): String? {
        fun find(view: View): AdView? {
            if (!view.isShown) return null
            if (view is AdView) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        val adView = find(activity.window.decorView) ?: return null
        val webView = (0 until adView.childCount).map { adView.getChildAt(it) }.filterIsInstance<WebView>().firstOrNull()
        return webView?.let { shadowOf(it).lastLoadedUrl }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class RestoreBookTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** An EPUB downloaded in an earlier run comes back with the library, and reads from the device. */
    @Test
    fun earlierDownloadIsRestored() {
        // What an earlier run left: the library's item and the book's decrypted file.
        val library = File(start.app.filesDir, "richie-booklibraryui")
        File(library, "local-items/$FREE_EPUB.json").apply { parentFile!!.mkdirs() }.writeText("{\"guid\": \"$FREE_EPUB\", \"kind\": \"book\"}")
        val info = JSONObject(File(start.data, "books/book/$FREE_EPUB.json").readText())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(info.getString("epub_key")), "AES"),
            IvParameterSpec(Base64.getDecoder().decode(info.getString("epub_iv"))))
        val book = File(library, "epubs/$FREE_EPUB").apply { mkdirs() }
        File(book, "book.json").writeText("{\"version\": 1, \"url\": \"${info.getString("epub_url")}\"}")
        File(book, "book.epub").writeBytes(cipher.doFinal(File(start.data, "books/files/$FREE_EPUB.epub.enc").readBytes()))

        start.startServer()
        start.launch()
        val activity = start.await<LibraryActivity>()
        var loaded = false
        Provider.bookLibrary.single.flatMap { it.libraryLoaded }.subscribe { _, _ -> loaded = true }
        assertTrue(start.runUntil { loaded })
        assertTrue(Provider.bookLibrary.get()!!.book(Guid.newGuid(FREE_EPUB)!!) != null)

        start.openDetails(activity, "The Lighthouse Keeper")
        assertEquals("Downloaded", downloadLabel(activity))
        tap(activity, "Read")
        val reader = start.await<StandInReaderActivity>()
        assertTrue("The Lighthouse Keeper" in start.texts(reader))
        assertTrue(start.server!!.recorded().none { FREE_EPUB in it.path() })
    }
}
