/*
 * Tests Fetch's manifest downloads against a local content server that serves files each test
 * writes into a fresh temp directory. Each test writes the server's content, starts a download
 * through a new Fetch rooted at the app's files directory, and then pumps the main looper in await
 * until the Delegate records an end. It then checks the files on disk and the server's recorded
 * requests. setUp and tearDown give every test its own server and data directory.
 */
package fi.selbenix.richiefetch

import android.app.Application
import android.os.Looper
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import fi.selbenix.stubs.server.ContentServer
import fi.selbenix.stubs.server.Response
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Manifest downloads through Fetch as LibraryApplication builds it, against the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FetchTest {
    private lateinit var app: Application
    private lateinit var data: File
    private lateinit var server: ContentServer
    private lateinit var base: File

    /** What a download told its delegate. */
    private class Delegate : Download.DownloadDelegate {
        /**
         * The first test expects these paths to be absolute paths under the destination, despite
         * the callback's name; the list is synchronized because the test thread reads what the
         * callbacks add.
         */
        val files: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Stays null while the download runs, then holds true or false; await polls it, and
         * volatile makes the write visible to that loop.
         */
        @Volatile var result: Boolean? = null

        override fun onDownloadFail(aDownload: Download, aException: Exception?) { result = false }
        override fun onDownloadSuccess(aDownload: Download) { result = true }
        override fun onDownloadProgress(aDownload: Download, aBytesDownloaded: Long, aTotalBytes: Long) {}
        override fun onFileDownloadedToRelativePath(aDownload: Download, aRelativePath: String) { files.add(aRelativePath) }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        data = Files.createTempDirectory("fetch-data").toFile()
        // The server is built on data, so files written there after start are still served.
        server = ContentServer(data, 0).apply { start() }
        // Every Fetch root, destination and stored manifest lives under the app's files directory.
        base = app.filesDir
    }

    @After
    fun tearDown() {
        server.stop()
        data.deleteRecursively()
    }

    private fun write(path: String, text: String) = File(data, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /**
     * entry("files/a.txt", "a.txt", "ha", 5) gives
     * {"remote_url":"files/a.txt","relative_path":"a.txt","hash_id":"ha","size":5}. The test
     * expects a relative remote_url to resolve against the manifest's address, here
     * /issue/files/a.txt.
     */
    private fun entry(url: String, path: String, hash: String, size: Int) =
        """{"remote_url":"$url","relative_path":"$path","hash_id":"$hash","size":$size}"""

    /**
     * A new Fetch on the same base stands for a restart, so a second Fetch can reuse what an
     * earlier one left on disk.
     */
    private fun newFetch() = Fetch(base, File(base, "fetch-temp"), AppdataNetworkingImpl(app))

    /** Lets the main looper and the (fake) clock run until the download has ended. */
    private fun await(delegate: Delegate): Boolean {
        // The 20 s deadline is wall-clock time. idleFor moves the fake clock 50 ms a turn so retry
        // delays can pass, and the sleep gives the download's other threads time to run.
        val deadline = System.currentTimeMillis() + 20_000
        while (delegate.result == null) {
            assertTrue("download did not end", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return delegate.result!!
    }

    /**
     * Manifest fetches are left out, so only content file requests are counted.
     */
    private fun fileRequests() = server.recorded().map { it.path() }.filter { !it.endsWith("manifest.json") }

    @Test
    fun manifestFilesLandOnDiskAreReusedAndAFailedFileIsRetried() {
        write("issue/files/a.txt", "alpha")
        write("issue/files/img/b.txt", "bravo!")
        var flakyCalls = 0
        server.handle("/flaky/") { _ ->
            if (flakyCalls++ == 0) Response(503, mapOf(), ByteArray(0))
            else Response(200, mapOf(), "charlie".toByteArray())
        }
        write("issue/manifest.json", """{"files":[${entry("files/a.txt", "a.txt", "ha", 5)},
            ${entry("files/img/b.txt", "img/b.txt", "hb", 6)}, ${entry("/flaky/c.txt", "c.txt", "hc", 7)}]}""")
        val dest = File(base, "issues/1")
        val storedManifest = File(base, "manifests/1.json")

        val delegate = Delegate()
        newFetch().startDownloadingManifest(server.baseUrl() + "/issue/manifest.json", storedManifest.path, dest.path, delegate)

        assertTrue(await(delegate))
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertEquals("bravo!", File(dest, "img/b.txt").readText())
        assertEquals("charlie", File(dest, "c.txt").readText())
        assertEquals(setOf("a.txt", "img/b.txt", "c.txt").map { File(dest, it).absolutePath }.toSet(), delegate.files.toSet())
        assertTrue(storedManifest.isFile)
        // Exactly two requests to /flaky/ shows that one retry happened.
        assertEquals(listOf("/flaky/c.txt", "/flaky/c.txt"), fileRequests().filter { it.startsWith("/flaky/") })
        // This snapshot lets the copy step below prove that it made no requests.
        val requestsBefore = server.recorded().size

        // After a restart, an in-memory manifest (as the news code builds) with the same hash ids is copied from disk.
        val copyDest = File(base, "news/article")
        val copy = Delegate()
        newFetch().startDownloadingManifest(
            Manifest(listOf(ManifestFile(server.baseUrl() + "/issue/files/a.txt", "x/a.txt", "ha", -1, 0),
                ManifestFile(server.baseUrl() + "/flaky/c.txt", "c.txt", "hc", -1, 0))),
            copyDest.path, copy)

        assertTrue(await(copy))
        assertEquals("alpha", File(copyDest, "x/a.txt").readText())
        assertEquals("charlie", File(copyDest, "c.txt").readText())
        // An unchanged request count means files matched by hash id were copied from disk, not
        // fetched.
        assertEquals(requestsBefore, server.recorded().size)
    }

    @Test
    fun anUpdatedFileReplacesTheOldOneAtItsPath() {
        val dest = File(base, "assetpack")
        // Both rounds use the same destination and stored manifest path, but the hash ids differ
        // (css-v1, css-v2), so the second round must fetch and overwrite.
        for ((version, text) in listOf("v1" to "old", "v2" to "newer")) {
            write("$version/style.css", text)
            write("$version/manifest.json", """{"files":[${entry("style.css", "style.css", "css-$version", text.length)}]}""")
            val delegate = Delegate()
            newFetch().startDownloadingManifest(server.baseUrl() + "/$version/manifest.json", File(base, "manifests/pack.json").path, dest.path, delegate)
            assertTrue(await(delegate))
            assertEquals(text, File(dest, "style.css").readText())
        }
    }

    @Test
    fun aPathOutsideTheDestinationFailsTheDownload() {
        write("evil/x.txt", "x")
        val dest = File(base, "issues/evil")
        val delegate = Delegate()
        // The relative path "../../x.txt" points two levels above dest.
        newFetch().startDownloadingManifest(
            Manifest(listOf(ManifestFile(server.baseUrl() + "/evil/x.txt", "../../x.txt", "hx", -1, 0))), dest.path, delegate)

        assertFalse(await(delegate))
        assertFalse(File(dest, "../../x.txt").exists())
    }

    @Test
    fun cancellingStopsAPendingRetry() {
        server.handle("/down/") { _ -> Response(503, mapOf(), ByteArray(0)) }
        val delegate = Delegate()
        val download = newFetch().startDownloadingManifest(
            Manifest(listOf(ManifestFile(server.baseUrl() + "/down/d.txt", "d.txt", "hd", -1, 0))), File(base, "issues/down").path, delegate)
        // Real time only, so the 503 is handled and its retry waits on the (fake) clock.
        val deadline = System.currentTimeMillis() + 10_000
        // This waits in real time without idling the looper, so the fake clock stays put until the
        // first request arrives.
        while (fileRequests().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        repeat(50) {
            Thread.sleep(10)
            // idle() runs pending tasks without moving the clock, so the 503 is handled but its
            // retry is not yet due.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, fileRequests().size)

        download.cancel()
        // After cancel, the fake clock moves 20 s in total; no second request may follow, and the
        // delegate hears neither success nor failure.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
        assertEquals(1, fileRequests().size)
        assertEquals(null, delegate.result)
    }
}
