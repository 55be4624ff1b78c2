/*
 * Builds authenticated HTTP requests for a list service rooted at baseUrl: a GET of the base URL,
 * and a PUT or DELETE at baseUrl/list/item. Each request calls headers(), which asks jwtProvider
 * for a token every time and throws AuthenticationNotFoundException when there is none with a
 * subject.
 */
package fi.selbenix.maggio.library.bookshelflist;

import android.net.Uri;

import fi.selbenix.common.rx.UrlDownloadRequest;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.library.entitlements.Jwt;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.Json;

import org.json.JSONObject;

public final class ListApi {
    public static final int $stable = 8;
    private final String baseUrl;
    private final Json jsonSerialization;
    private final Function0<String> jwtProvider;
    /**
     * Parsed once; buildUpon starts a new builder from it on each call, so appended segments never
     * accumulate across requests.
     */
    private final Uri uri;

    public ListApi(String baseUrl, Json jsonSerialization, Function0<String> jwtProvider) {
        this.baseUrl = baseUrl;
        this.jsonSerialization = jsonSerialization;
        this.jwtProvider = jwtProvider;
        this.uri = Uri.parse(baseUrl);
    }

    /**
     * Uses baseUrl exactly as given, so a base that is not a valid URL fails here with
     * MalformedURLException.
     */
    public final UrlDownloadRequest getAllRequest() throws AuthenticationNotFoundException, MalformedURLException {
        return new UrlDownloadRequest(new URL(baseUrl), URLDownload.RequestMethod.GET, headers());
    }

    public final UrlDownloadRequest addRequest(String list, String item, Map<String, ?> body)
            throws AuthenticationNotFoundException, MalformedURLException {
        // appendPath encodes each segment, so a list or item containing a slash stays a single
        // segment; list fav and item 42 on base path /lists give /lists/fav/42.
        Uri.Builder builder = uri.buildUpon();
        builder.appendPath(list);
        builder.appendPath(item);
        builder.build();
        String url = builder.toString();

        // An empty body sends no bytes and no content type; otherwise the map is wrapped under
        // properties, so a body of pos=3 is sent as {"properties":{"pos":3}}.
        ContentType contentType = !body.isEmpty() ? ContentType.JSON : null;
        Map<String, Map<String, ?>> requestBody = Collections.singletonMap("properties", body);

        if (body.isEmpty()) {
            return new UrlDownloadRequest(new URL(url), URLDownload.RequestMethod.PUT, headers(), null, false,
                    contentType);
        }
        // The values are of any type, so the body is written as a JSON object of their JSON forms.
        byte[] bytes = new JSONObject(requestBody).toString().getBytes(StandardCharsets.UTF_8);
        return new UrlDownloadRequest(new URL(url), URLDownload.RequestMethod.PUT, headers(), bytes, false,
                contentType);
    }

    public final UrlDownloadRequest deleteRequest(String list, String item) throws AuthenticationNotFoundException,
            MalformedURLException {
        Uri.Builder builder = uri.buildUpon();
        builder.appendPath(list);
        builder.appendPath(item);
        builder.build();
        String url = builder.toString();
        return new UrlDownloadRequest(new URL(url), URLDownload.RequestMethod.DELETE, headers());
    }

    /**
     * Throws when the provider returns null or the parsed token has no subject; otherwise the
     * Bearer value is taken from the parsed Jwt.
     */
    private Map<String, String> headers() throws AuthenticationNotFoundException {
        String token = this.jwtProvider.invoke();

        if (token != null) {
            Jwt jwt = new Jwt(token);
            if (jwt.getSub() != null) {
                return Collections.singletonMap("Authorization", "Bearer " + jwt.getJwt());
            }
        }
        throw new AuthenticationNotFoundException();
    }
}
