/*
 * Runs the issue-catalogue sync end to end against a local ContentServer, in one of two setups
 * chosen by what a test writes before startApp. With no orgs folder the provider lambda returns
 * null and the catalogue comes from v1/issues_metadata.json. With orgs folders, one
 * EditionsListProvider over the sorted org names reads each org's index.json and later its hash
 * diffs. sync starts LibrarySyncHolder's sync and waits for the SyncBroadcaster end broadcast,
 * whose success flag it returns. The tests then check the IssueCatalog contents, the ETag kept in
 * IssuesEtagStore and the requests the server recorded.
 */
package fi.selbenix.editions.internal.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.stubs.server.ContentServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The issue-catalogue sync as AppSetup wires it, against the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySyncTest {
    private lateinit var app: Application
    private lateinit var data: File
    private lateinit var server: ContentServer
    private lateinit var etagStore: IssuesEtagStore
    private lateinit var catalog: IssueCatalog
    /**
     * Holds the success extra of each ACTION_SYNC_ENDED broadcast in order; sync waits for this
     * list to grow.
     */
    private val syncEnds = mutableListOf<Boolean>()

    @Before
    fun createDataFolder() {
        app = RuntimeEnvironment.getApplication()
        // A fresh temp folder for each test. Files must be written into it before startApp,
        // because the org list is read only once, in startApp.
        data = Files.createTempDirectory("catalog-data").toFile()
    }

    /** Starts the server over the data written so far and configures the sync as AppSetup does. */
    private fun startApp() {
        server = ContentServer(data, 0).apply { start() }
        // IssuesEtagStore and IssuesHashStore share this one preferences file.
        val preferences = app.getSharedPreferences("profile", Context.MODE_PRIVATE)
        etagStore = IssuesEtagStore(preferences)
        val networking = AppdataNetworkingImpl(app)
        // The endpoint is the server's base URL with the path v1/, which is where the first test
        // serves issues_metadata.json.
        DistributionServiceProvider.configure(networking, "%s", etagStore) {
            DistributionServiceProvider.Endpoint(server.baseUrl(), "v1/")
        }
        val storage = { StorageOption.INTERNAL }
        catalog = IssueCatalog(
            AllIssuesLoader(app, UiThreadExecutor, ExecutorPool.fsExecutor, storage) { etagStore.setEtag(null) }
        )
        // Listed and sorted once, here; the result is null when there is no orgs folder, and the
        // provider lambda then returns null.
        val orgs = File(data, "orgs").takeIf { it.isDirectory }?.list()?.sorted()
        LibrarySyncHolder.configure(
            app, catalog, SyncBroadcaster(LocalBroadcastManager.getInstance(app)), { true }, { true },
            etagStore, storage, null, null, ExecutorPool.fsExecutor,
            provider = {
                orgs?.let {
                    // The %s in the base URL is where an org name goes, giving request paths under
                    // /orgs/a/ and /orgs/b/, as the recorded diff paths below show.
                    EditionsListProvider(app, server.baseUrl() + "/orgs/%s/", it, networking, etagStore,
                        IssuesHashStore(preferences), ExecutorPool.fsExecutor, storage)
                }
            }
        )
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the extra counts as a failed sync.
                syncEnds.add(intent.getBooleanExtra(SyncBroadcaster.EXTRA_SUCCESS, false))
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_ENDED))
    }

    @After
    fun tearDown() {
        // server is set only in startApp, so a test that fails before startApp is called must not
        // touch it.
        if (::server.isInitialized) server.stop()
        data.deleteRecursively()
    }

    private fun write(path: String, text: String) = File(data, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun issue(guid: Char, name: String, publishedAt: String, extra: String = "") =
        """{"guid":"${listOf(8, 4, 4, 4, 12).joinToString("-") { "$guid".repeat(it) }}",
           "name":"$name","product_tag":"daily","published_at":"$publishedAt"$extra,
           "master_cover":{"url":"http://covers/$guid.jpg","width":600,"height":800}}"""

    /** Runs one sync and returns whether its end broadcast reported success. */
    private fun sync(): Boolean {
        // Counting the broadcasts before starting tells this sync's end apart from earlier ones.
        val before = syncEnds.size
        LibrarySyncHolder.librarySync().syncIssues()
        val deadline = System.currentTimeMillis() + 20_000
        while (syncEnds.size == before) {
            assertTrue("sync did not end", System.currentTimeMillis() < deadline)
            // The end broadcast is delivered on the main looper, so the looper is idled on each
            // pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return syncEnds.last()
    }

    @Test
    fun issuesMetadata200IsStoredAndParsed304KeepsTheCatalogue() {
        // The first issue lists its subscriptions in the order Year, Month, Half; the third issue
        // has neither published_at nor master_cover.
        write("v1/issues_metadata.json", """{"issues":[
            ${issue('1', "First", "2024-05-01T06:00:00+03:00",
                ""","iap_products":{"single_product_id":"Single.ONE","subscription_products":[
                   {"identifier":"Year","months":12},{"identifier":"Month","months":1},{"identifier":"Half","months":6}]}""")},
            ${issue('2', "Second", "2024-05-02T06:00:00+03:00")},
            {"guid":"33333333-3333-3333-3333-333333333333","name":"No cover","product_tag":"daily"}]}""")
        startApp()

        assertTrue(sync())
        // Newest first, and the issue with no cover is left out of the catalogue, although the
        // stored file still contains it, as checked below.
        assertEquals(listOf("Second", "First"), catalog.allIssues().map { it.name })
        assertEquals("Second", catalog.latestIssueForProductTag("daily")?.name)
        val first = catalog.allIssues()[1]
        // Identifiers are read back lower-cased: Single.ONE becomes single.one.
        assertEquals("single.one", first.singleProductIdentifier)
        // Subscriptions come out ordered by months (1, 6, 12), not in their JSON order.
        assertArrayEquals(arrayOf("month", "half", "year"), first.subscriptionProductIdentifiers)
        assertEquals(IntSize(600, 800), first.coverImageSize)
        val etag = etagStore.getEtag()
        assertNotNull(etag)
        val issuesFile = DataStorage.issuesJsonFile(app, StorageOption.INTERNAL)!!
        assertTrue(issuesFile.readText().contains("No cover"))

        // Not modified: the stored ETag is sent, the 304 ends the sync well and nothing changes.
        issuesFile.setLastModified(1_000)
        // The file's modification time was set to 1000 ms just before; finding it still at 1000
        // after the 304 shows the file was not rewritten.
        assertTrue(sync())
        // The conditional request carries the ETag stored by the first sync.
        assertEquals(etag, server.recorded().last().header("If-None-Match"))
        assertEquals(1_000, issuesFile.lastModified())
        assertEquals(listOf("Second", "First"), catalog.allIssues().map { it.name })
        assertEquals(etag, etagStore.getEtag())
    }

    @Test
    fun organisationFeedsAreMergedThenUpdatedByHashDiff() {
        // Each org feed carries an issues_hash that later names its diff file.
        write("orgs/a/index.json", """{"issues_hash":"a1","issues":[${issue('1', "A one", "2024-05-01T06:00:00Z")},
            ${issue('2', "A two", "2024-05-02T06:00:00Z")}]}""")
        write("orgs/b/index.json", """{"issues_hash":"b1","issues":[${issue('3', "B one", "2024-05-03T06:00:00Z")}]}""")
        startApp()

        assertTrue(sync())
        // Issues from both orgs are merged into one list and ordered newest first by published_at.
        assertEquals(listOf("B one", "A two", "A one"), catalog.allIssues().map { it.name })

        // a's diff removes issue 1, adds issue 4 (the newest of all), replaces issue 2's name, and
        // moves a's hash from a1 to a2.
        write("orgs/a/diff/a1", """{"issues_hash":"a2","previous_issues_hash":"a1","issues_diff":[
            {"op":"remove","guid":"11111111-1111-1111-1111-111111111111"},
            {"op":"add","issue":${issue('4', "A new", "2024-05-04T06:00:00Z")}},
            {"op":"update","issue":${issue('2', "A two, corrected", "2024-05-02T06:00:00Z")}}]}""")
        // b's diff keeps the hash b1 and changes nothing.
        write("orgs/b/diff/b1", """{"issues_hash":"b1","previous_issues_hash":"b1","issues_diff":[]}""")
        assertTrue(sync())
        val paths = server.recorded().map { it.path() }
        // The two diff requests may come in either order, so the last two paths are sorted before
        // they are compared.
        assertEquals(listOf("/orgs/a/diff/a1", "/orgs/b/diff/b1"), paths.takeLast(2).sorted())
        // Still newest first after the diffs: A new, then B one, then the renamed A two; A one is
        // gone.
        assertEquals(listOf("A new", "B one", "A two, corrected"), catalog.allIssues().map { it.name })
    }
}
