/*
 * Drives OrganizationDBUpdater through two successive updates against a local ContentServer: the
 * first, with no stored metadata, downloads a whole SQLite file, and the second fetches a diff
 * named by the stored issues hash and applies it. Each served file has a .headers sibling holding
 * its Content-Type line. update runs the suspend function on a thread of its own while the test
 * thread idles the main looper, and editions reads the resulting issues table back through
 * readEdition to check the stored rows.
 */
package fi.selbenix.editions.internal.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.coroutines.URLAsyncFactory;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.editions.Edition;
import fi.selbenix.stubs.server.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The organisation catalogue DB is downloaded whole, then kept current by diffs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrganizationDBUpdaterTest {
    /**
     * The cover JSON, 600 wide and 800 high, is stored in the master_cover column and also sent in
     * the diff, so the cover size read back shows the JSON is parsed.
     */
    private static final String COVER = "{\"url\":\"http://covers/1.jpg\",\"width\":600,\"height\":800}";

    private static void write(File file, String text) throws Exception {
        // Creates any missing parent folders, so nested served paths such as diff/h1 can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs update() off the main thread, idling the main looper (where downloads report) until it ends. */
    private static void update(OrganizationDBUpdater updater) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        Thread thread = new Thread(() -> {
            try {
                // A suspend function called from Java takes the continuation as its last argument,
                // so the lambda hands runBlocking's continuation straight to update.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> updater.update(continuation));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // Set in finally, so a failing update still ends the polling loop below instead of
                // leaving it to wait for the deadline.
                done.set(true);
            }
        });
        thread.start();
        // Twenty seconds at most; each pass idles the main looper so work posted there can run,
        // then sleeps 10 ms before checking again.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.get()) {
            assertTrue("update did not end", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static List<Edition> editions(String path) throws Exception {
        // XXX reads offsets written as +00:00, the form used in the published_at texts of this
        // test.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        List<Edition> editions = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT * FROM issues ORDER BY published_at", null)) {
            // Built once from the cursor and handed to readEdition for every row.
            ColumnIndexes indexes = new ColumnIndexes(cursor);
            while (cursor.moveToNext()) {
                editions.add(PaginatorImplKt.readEdition(cursor, indexes, dateFormat));
            }
        }
        return editions;
    }

    @Test
    public void fullDatabaseThenDiff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("orgdb-data").toFile();
        // The full SQLite database is served under the name index.json, and its Content-Type comes
        // from the .headers file written below.
        File served = new File(data, "orgdb/acme/index.json");
        served.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(served, null)) {
            db.execSQL("CREATE TABLE issues (id TEXT PRIMARY KEY, published_at TEXT, name TEXT, description TEXT,"
                    + " product_name TEXT, org TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT,"
                    + " metadata_version INTEGER, package_version INTEGER)");
            db.execSQL("CREATE TABLE metadata (issues_hash TEXT, generation TEXT)");
            // The stored metadata row: hash h1 names the diff file that is fetched later, and
            // generation g1 appears in that request's query, as the assertions after the second
            // update check.
            db.execSQL("INSERT INTO metadata VALUES ('h1', 'g1')");
            db.execSQL("INSERT INTO issues VALUES (?, '2024-05-01T06:00:00+00:00', 'One', NULL, 'Daily', 'acme',"
                    + " 'daily', 1, ?, 1, 2)", new Object[] {"11111111-1111-1111-1111-111111111111", COVER});
        }
        write(new File(data, "orgdb/acme/index.json.headers"), "Content-Type: application/vnd.sqlite3\n");
        // The diff from h1 to h2 removes the one stored issue and adds another with
        // metadata_version 3 and package_version 4, so exactly one row, named Two, should remain
        // afterwards.
        write(new File(data, "orgdb/acme/diff/h1"), "{\"issues_hash\":\"h2\",\"previous_issues_hash\":\"h1\",\"issues_diff\":["
                + "{\"op\":\"remove\",\"guid\":\"11111111-1111-1111-1111-111111111111\"},"
                + "{\"op\":\"add\",\"issue\":{\"guid\":\"22222222-2222-2222-2222-222222222222\",\"name\":\"Two\","
                + "\"published_at\":\"2024-05-02T06:00:00+00:00\",\"org\":\"acme\",\"product_tag\":\"daily\","
                + "\"master_cover\":" + COVER + ",\"version_state\":{\"metadata_version\":3,\"package_version\":4}}}]}");
        write(new File(data, "orgdb/acme/diff/h1.headers"), "Content-Type: application/x-richie-sqlite-diff\n");
        ContentServer server = new ContentServer(data, 0);
        server.start();
        try {
            String path = new File(app.getFilesDir(), "acme.sqlite").getPath();
            OrganizationCatalogDatabase database = new OrganizationCatalogDatabase(path, "acme");
            OrganizationDBUpdater updater = new OrganizationDBUpdater(server.baseUrl() + "/orgdb/acme/",
                    new URLAsyncFactory(new AppdataNetworkingImpl(app)), database);
            // Before any update the database has no metadata; after the first update it holds h1,
            // taken from the served file.
            assertNull(database.metadata());

            update(updater);
            assertEquals("h1", database.metadata().getIssuesHash());
            Edition one = editions(path).get(0);
            assertEquals("One", one.getName());
            assertEquals(new IntSize(600, 800), one.getMasterCoverSize());
            assertTrue(one.isAvailableForFree());
            // The package version 2 comes straight from the package_version column of the served
            // row.
            assertEquals(2, one.getPackageVersion());

            update(updater);
            // Request 1 is the second recorded request, the diff fetch: its path ends in the
            // stored hash h1 and its query carries the stored generation.
            assertEquals("/orgdb/acme/diff/h1", server.recorded().get(1).path());
            assertEquals("generation=g1", server.recorded().get(1).query());
            assertEquals("h2", database.metadata().getIssuesHash());
            // The diff JSON has no generation field, and g1 is still stored after the diff is
            // applied.
            assertEquals("g1", database.metadata().getGeneration());
            List<Edition> editions = editions(path);
            assertEquals(1, editions.size());
            assertEquals("Two", editions.get(0).getName());
            assertEquals(4, editions.get(0).getPackageVersion());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running.
            server.stop();
        }
    }
}
