// Stand-in for the ad service's endpoints of the books reader: the ad placements of books and the ad infos
// of ads, looked up in the data folder's books/ads/ (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * POST /books/ads/ads_for_books.json {"guids": [...]} answers {"data": {GUID: {"ad_placements": [...]}}} for the
 * asked books that have books/ads/placements/GUID.json; POST /books/ads/adinfo {"ads": [...], "app_identifier": ...}
 * answers {"ads": {ID: {"url": ...}}} for the asked ads that have books/ads/ads/ID/adinfo.json, the URL of that
 * file (the ad's package is package.zip beside it).
 */
final class AdsEndpoints {
    static final String FOLDER = "books/ads";

    private final ContentServer server;
    private final Path ads;

    private AdsEndpoints(ContentServer server, Path root) {
        this.server = server;
        this.ads = root.resolve(FOLDER);
    }

    static void register(ContentServer server, Path root) {
        AdsEndpoints endpoints = new AdsEndpoints(server, root);
        server.handle("/books/ads/ads_for_books.json", endpoints::placements);
        server.handle("/books/ads/adinfo", endpoints::adInfo);
    }

    private Response placements(RecordedRequest request) throws IOException {
        JsonArray guids = requested(request, "guids");
        if (guids == null) return badRequest(request);
        JsonObject data = new JsonObject();
        for (JsonElement guid : guids) {
            Path file = file("placements", guid.getAsString() + ".json");
            if (file != null) data.add(guid.getAsString(), JsonParser.parseString(Files.readString(file)));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return Response.json(200, answer.toString());
    }

    private Response adInfo(RecordedRequest request) {
        JsonArray ids = requested(request, "ads");
        if (ids == null) return badRequest(request);
        JsonObject found = new JsonObject();
        for (JsonElement id : ids) {
            if (file("ads", id.getAsString(), "adinfo.json") == null) continue;
            JsonObject ad = new JsonObject();
            ad.addProperty("url", server.baseUrl() + "/" + FOLDER + "/ads/" + id.getAsString() + "/adinfo.json");
            found.add(id.getAsString(), ad);
        }
        JsonObject answer = new JsonObject();
        answer.add("ads", found);
        return Response.json(200, answer.toString());
    }

    /** The array [name] of the request's JSON body, or null when the request is not a POST of one. */
    private static JsonArray requested(RecordedRequest request, String name) {
        if (!request.method().equals("POST")) return null;
        try {
            JsonElement array = JsonParser.parseString(request.body()).getAsJsonObject().get(name);
            return array != null && array.isJsonArray() ? array.getAsJsonArray() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    private static Response badRequest(RecordedRequest request) {
        if (!request.method().equals("POST")) return new Response(405, Map.of("Allow", "POST"), new byte[0]);
        return Response.json(400, "{\"error\": \"a JSON body with the asked items is needed\"}");
    }

    /** The data file of the path's parts under books/ads/, or null when there is none (or a part is not a plain name). */
    private Path file(String... parts) {
        Path file = ads;
        for (String part : parts) {
            if (!part.matches("[A-Za-z0-9._-]+") || part.startsWith(".")) return null;
            file = file.resolve(part);
        }
        return Files.isRegularFile(file) ? file : null;
    }
}
