/*
 * Robolectric tests of DistDownloadInfoProvider against a local ContentServer serving files from a
 * temporary folder. setUp writes the same issue info under two file names. accept writes a
 * file.access listing the credentials the server accepts for that file: form fields as
 * form:name=value, or an Authorization header value. fetch calls downloadInfo and runs the main
 * looper until the callback arrives. The tests then check the parsed info, the error, and the
 * recorded requests' bodies, paths, queries and headers.
 */
package fi.selbenix.editions.internal.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.selbenix.common.KovenantInitializer;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.stubs.server.ContentServer;
import fi.selbenix.stubs.server.RecordedRequest;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The access check before an issue download, against the stand-in content server's .access rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DistDownloadInfoProviderTest {
    /**
     * Used in file names, archive URLs and expected bodies, so all of them must match.
     */
    private static final String GUID = "6f1c1f3e-8a54-4c7e-9d2b-0d7c3f2a1b90";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private AppdataNetworkingImpl networking;
    private File dist;

    /** JWTs handed out in turn (null: none), counting the requests. */
    private static final class Jwts implements JwtProvider {
        /**
         * Handed out in order, one per request. When empty, a null JWT is passed with an
         * exception.
         */
        final Deque<String> tokens;
        int asked;

        Jwts(String... tokens) {
            this.tokens = new ArrayDeque<>(Arrays.asList(tokens));
        }

        @Override
        public void provideValidJwt(UUID issueGuid, Function2<? super String, ? super JwtProvider.Exception, Unit> completion) {
            // Counts requests: freeIssueSendsNoCredentials expects 0, and the expiry test expects
            // 2.
            asked++;
            String jwt = tokens.isEmpty() ? null : tokens.poll();
            // Calls the completion synchronously, inside provideValidJwt.
            completion.invoke(jwt, jwt == null ? new JwtProvider.Exception("signed out", null) : null);
        }

        @Override
        public void jwtDoesNotProvideEntitlements(UUID issueGuid) {
        }

        @Override
        public void jwtHasExpiredOrIsInvalid() {
        }
    }

    private static AuthorizationBlobProvider blob(String blob) {
        // Hands back the given blob synchronously, with no error.
        return completion -> completion.invoke(blob, null);
    }

    /**
     * Filled by the downloadInfo callback. done tells a callback that carried nulls apart from no
     * callback at all.
     */
    private static final class Result {
        DistDownloadInfo info;
        DistDownloadInfoNetworkGateway.Error error;
        boolean done;
    }

    @Before
    public void setUp() throws Exception {
        KovenantInitializer.configureKovenant();
        // Serves files under the folder root; every URL in the tests is built from its baseUrl.
        server = new ContentServer(folder.getRoot(), 0);
        server.start();
        dist = new File(folder.getRoot(), "dist");
        dist.mkdirs();
        // The same JSON is stored as info.json, fetched by the DIST type, and as <GUID>.json,
        // fetched by EDITIONS. The tests assert archive_size 2048 and metadata_size 64 from it.
        String info = "{\"variant\":\"phone\",\"archive_url\":\"" + server.baseUrl() + "/issues/" + GUID + ".zip\","
                + "\"archive_size\":2048,\"metadata_url\":\"" + server.baseUrl() + "/issues/" + GUID + ".meta\",\"metadata_size\":64}";
        Files.writeString(new File(dist, "info.json").toPath(), info);
        Files.writeString(new File(dist, GUID + ".json").toPath(), info);
        networking = new AppdataNetworkingImpl(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void accept(String file, String... credentials) throws Exception {
        // One credential per line.
        Files.writeString(new File(dist, file + ".access").toPath(), String.join("\n", credentials));
    }

    private DistDownloadInfoProvider provider(EditionsDownloadInfoUrlType type, JwtProvider jwts,
            AuthorizationBlobProvider blobs, String iapToken) throws Exception {
        // DIST is given the info.json URL itself, while EDITIONS is given /dist and the provider
        // adds <GUID>.json to it, as editionsTypeGetsGuidJsonWithBearerJwt checks.
        URL url = new URL(server.baseUrl() + (type == EditionsDownloadInfoUrlType.EDITIONS ? "/dist" : "/dist/info.json"));
        // A null token gives no IAP function at all.
        Function0<String> iap = iapToken == null ? null : () -> iapToken;
        // phone matches the info's variant and appears in every request as
        // accepted_variants=phone.
        return new DistDownloadInfoProvider(url, type, networking, jwts, blobs, iap, new String[] {"phone"});
    }

    private Result fetch(DistDownloadInfoProvider provider) throws InterruptedException {
        return fetch(provider, false);
    }

    private Result fetch(DistDownloadInfoProvider provider, boolean free) throws InterruptedException {
        Result result = new Result();
        provider.downloadInfo(GUID, free, (info, exception, error) -> {
            result.info = info;
            result.error = error;
            result.done = true;
        });
        // Polls for up to 10 seconds: idling the main looper runs posted callbacks, and the sleep
        // gives network threads time. The assertion fails the test if no answer came.
        long end = System.currentTimeMillis() + 10_000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the caller got no answer", result.done);
        return result;
    }

    /**
     * The body of the most recent request, which for DIST fetches is the form data.
     */
    private String lastBody() {
        List<RecordedRequest> requests = server.recorded();
        return requests.get(requests.size() - 1).body();
    }

    @Test
    public void jwtThenIapTokenThenBlobAreSent() throws Exception {
        // Three credentials are accepted, so each of the three fetches below succeeds.
        accept("info.json", "form:jwt=GOOD-JWT", "form:jwt=IAP-TOKEN", "form:blob=GOOD-BLOB");

        // With a JWT available, the JWT is sent and the IAP token is added as iapverify.
        Result withJwt = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts("GOOD-JWT"), blob("GOOD-BLOB"), "IAP-TOKEN"));
        assertEquals(new URL(server.baseUrl() + "/issues/" + GUID + ".zip"), withJwt.info.getArchiveUrl());
        assertEquals(2048, withJwt.info.getArchiveSize());
        assertEquals("issue_guid=" + GUID + "&accepted_variants=phone&jwt=GOOD-JWT&iapverify=IAP-TOKEN", lastBody());

        // With no JWT, the IAP token goes in the jwt field as well as in iapverify.
        Result withIap = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts(), blob("GOOD-BLOB"), "IAP-TOKEN"));
        assertEquals("phone", withIap.info.getVariant());
        assertEquals("issue_guid=" + GUID + "&accepted_variants=phone&jwt=IAP-TOKEN&iapverify=IAP-TOKEN", lastBody());

        // With neither a JWT nor an IAP token, the blob is sent instead.
        Result withBlob = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts(), blob("GOOD-BLOB"), null));
        assertNull(withBlob.error);
        assertEquals("issue_guid=" + GUID + "&accepted_variants=phone&blob=GOOD-BLOB", lastBody());
        // One request per fetch; no credential was retried.
        assertEquals(3, server.recorded().size());
    }

    /** Two issues' answers parsed at once on two threads: each thread reads its own issue's info. */
    @Test
    public void answersParsedOnOtherThreadsKeepTheirOwnInfo() throws Exception {
        // This thread parses the a.zip answer first, then another thread parses b.zip. The first
        // result must still hold a.zip.
        DistDownloadInfoParser.Result result = DistDownloadInfoParser.INSTANCE.parse("{\"archive_url\":\"" + server.baseUrl() + "/issues/a.zip\"}");
        Thread other = new Thread(() -> DistDownloadInfoParser.INSTANCE.parse("{\"archive_url\":\"" + server.baseUrl() + "/issues/b.zip\"}"));
        other.start();
        other.join();

        assertEquals(new URL(server.baseUrl() + "/issues/a.zip"), result.getDownloadInfo().getArchiveUrl());
    }

    @Test
    public void freeIssueSendsNoCredentials() throws Exception {
        // A JWT is available, but free issues must not ask for it: asked stays 0 and the body
        // carries no credential.
        Jwts jwts = new Jwts("GOOD-JWT");

        Result result = fetch(provider(EditionsDownloadInfoUrlType.DIST, jwts, blob("GOOD-BLOB"), null), true);

        assertEquals("phone", result.info.getVariant());
        assertEquals(0, jwts.asked);
        assertEquals("issue_guid=" + GUID + "&accepted_variants=phone", lastBody());
    }

    @Test
    public void blobFromTheEntitlementsServiceIsSentWhenThereIsNoJwt() throws Exception {
        // The entitlements answer carries the blob and a bearer token; the server gives it only to
        // a request with the Basic header below.
        Files.writeString(new File(dist, "entitlements.json").toPath(),
                "{\"authorization\":{\"blob\":\"GOOD-BLOB\",\"expires_at\":\"2999-01-01T00:00:00Z\"},\"maggio_bearer_token\":\"APP-TOKEN\"}");
        accept("entitlements.json", "Basic dXNlcjpwYXNz");
        accept("info.json", "form:blob=GOOD-BLOB");
        // An array so the lambda can store the token it receives.
        String[] token = new String[1];
        DistEntitlementsProvider entitlements = new DistEntitlementsProvider(
                () -> "Basic dXNlcjpwYXNz", () -> null, null, received -> { token[0] = received; return Unit.INSTANCE; },
                new URL(server.baseUrl() + "/dist/entitlements.json"), networking, null,
                new DistAuthorizationResponseProcessor(), folder.newFile("entitlements-cache.json"),
                UiThreadExecutor.INSTANCE, Executors.newSingleThreadExecutor());

        // The entitlements provider serves as the blob provider here, and no JWT is available.
        Result result = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts(), entitlements, null));

        assertEquals("phone", result.info.getVariant());
        assertEquals("APP-TOKEN", token[0]);
        // Entitlements are fetched first, then the info, whose body carries the blob from that
        // answer.
        assertEquals("/dist/entitlements.json", server.recorded().get(0).path());
        assertEquals("issue_guid=" + GUID + "&accepted_variants=phone&blob=GOOD-BLOB", lastBody());
    }

    @Test
    public void editionsTypeGetsGuidJsonWithBearerJwt() throws Exception {
        // Only this Authorization header is accepted for the GUID file.
        accept(GUID + ".json", "Bearer GOOD-JWT");

        Result result = fetch(provider(EditionsDownloadInfoUrlType.EDITIONS, new Jwts("GOOD-JWT"), null, null));

        assertNull(result.error);
        assertEquals(64, result.info.getMetadataSize());
        // EDITIONS uses a GET with the variants in the query and the JWT in the Authorization
        // header, not a form body.
        RecordedRequest request = server.recorded().get(0);
        assertEquals("GET", request.method());
        assertEquals("/dist/" + GUID + ".json", request.path());
        assertEquals("accepted_variants=phone", request.query());
        assertEquals("Bearer GOOD-JWT", request.header("Authorization"));
    }

    @Test
    public void expiredJwtIsRetriedOnceWithAFreshOne() throws Exception {
        // Only a blob is accepted: a request carrying a JWT counts as unauthenticated (401).
        accept("info.json", "form:blob=GOOD-BLOB");
        // Three tokens are queued, but only two are used: the first refusal brings one retry with
        // a fresh JWT.
        Jwts jwts = new Jwts("OLD-JWT", "NEW-JWT", "NEWER-JWT");

        Result result = fetch(provider(EditionsDownloadInfoUrlType.DIST, jwts, blob("GOOD-BLOB"), null));

        // The second refusal ends the fetch as ENTITLEMENTS_EXPIRED, with no third JWT and no
        // request with the blob.
        assertEquals(DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED, result.error);
        assertEquals(2, jwts.asked);
        assertEquals(2, server.recorded().size());
        assertTrue(server.recorded().get(0).body().endsWith("&jwt=OLD-JWT"));
        assertTrue(server.recorded().get(1).body().endsWith("&jwt=NEW-JWT"));
    }

    @Test
    public void refusedCredentialIsReportedToTheCaller() throws Exception {
        // Only the GOOD credentials are accepted, so the WRONG ones sent below are refused.
        accept("info.json", "form:jwt=GOOD-JWT", "form:blob=GOOD-BLOB");

        Result byJwt = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts("WRONG-JWT"), blob("GOOD-BLOB"), null));
        assertEquals(DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS, byJwt.error);
        assertNull(byJwt.info);

        Result byBlob = fetch(provider(EditionsDownloadInfoUrlType.DIST, new Jwts(), blob("WRONG-BLOB"), null));
        assertEquals(DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS, byBlob.error);
        // Each refused fetch made one request; neither was retried.
        assertEquals(2, server.recorded().size());
    }
}
