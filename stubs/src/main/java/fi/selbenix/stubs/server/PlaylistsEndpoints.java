// Stand-in content server for local runs and tests: the playlists service (playlists_sync_url, here
// /books/playlists) and its track metadata (track_metadata_url, /books/tracks); see stubs/data/README.md.
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A user's playlists (one user per accepted bearer token), kept in memory: GET lists them, POST creates one, POST to
 * a playlist edits it when the edit names its current revision (else 400), DELETE deletes it. The track metadata
 * POST answers the asked tracks from the audio items of the download infos in books/album/ and books/book/.
 */
final class PlaylistsEndpoints {
    private static final String PLAYLISTS = "/books/playlists";

    private final ContentServer server;
    private final Path books;
    private final Function<RecordedRequest, Response> refused;
    /** Per user (Authorization header): playlist guid to playlist. */
    private final Map<String, Map<String, JsonObject>> playlists = new HashMap<>();

    private PlaylistsEndpoints(ContentServer server, Path books, Function<RecordedRequest, Response> refused) {
        this.server = server;
        this.books = books;
        this.refused = refused;
    }

    /** Registered by BooksEndpoints, whose users (books/users.access) it answers. */
    static void register(ContentServer server, Path books, Function<RecordedRequest, Response> refused) {
        PlaylistsEndpoints endpoints = new PlaylistsEndpoints(server, books, refused);
        server.handle(PLAYLISTS, endpoints::playlists);
        server.handle("/books/tracks", endpoints::tracks);
    }

    private synchronized Response playlists(RecordedRequest request) {
        Response refusal = refused.apply(request);
        if (refusal != null) return refusal;
        Map<String, JsonObject> own = playlists.computeIfAbsent(request.header("Authorization"), u -> new LinkedHashMap<>());
        String guid = request.path().substring(PLAYLISTS.length()).replaceFirst("^/", "");
        String method = request.method();
        if (guid.isEmpty() && method.equals("GET")) {
            JsonArray list = new JsonArray();
            own.values().forEach(list::add);
            JsonObject body = new JsonObject();
            body.add("playlists", list);
            return server.json(request, body.toString());
        }
        if (guid.isEmpty() && method.equals("POST")) {
            JsonObject playlist = edited(JsonParser.parseString(request.body()).getAsJsonObject(), 1);
            playlist.addProperty("guid", UUID.randomUUID().toString());
            own.put(playlist.get("guid").getAsString(), playlist);
            return server.json(request, playlist.toString());
        }
        JsonObject playlist = own.get(guid);
        if (playlist == null) return Response.json(404, "{}");
        if (method.equals("DELETE")) {
            own.remove(guid);
            return Response.json(200, "{}");
        }
        if (method.equals("POST")) {
            JsonObject edit = JsonParser.parseString(request.body()).getAsJsonObject();
            int revision = playlist.get("revision").getAsInt();
            JsonElement previous = edit.get("previousRevision");
            if (previous == null || previous.isJsonNull() || previous.getAsInt() != revision) return Response.json(400, "{}");
            JsonObject updated = edited(edit, revision + 1);
            updated.addProperty("guid", guid);
            own.put(guid, updated);
            return server.json(request, updated.toString());
        }
        return Response.json(405, "{}");
    }

    /** The playlist an edit {tracks, name, description, coverImageURL} makes, at the given revision. */
    private static JsonObject edited(JsonObject edit, int revision) {
        JsonObject playlist = new JsonObject();
        for (String field : List.of("name", "description", "coverImageURL", "tracks")) {
            if (edit.has(field)) playlist.add(field, edit.get(field));
        }
        playlist.addProperty("revision", revision);
        playlist.addProperty("changedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return playlist;
    }

    /** POST {"guids": [...]}: {"tracks": [the audio items with those guids]}. */
    private Response tracks(RecordedRequest request) throws IOException {
        Response refusal = refused.apply(request);
        if (refusal != null) return refusal;
        Map<String, JsonElement> items = new HashMap<>();
        for (String folder : List.of("album", "book")) {
            Path dir = books.resolve(folder);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    JsonObject audio = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("audio");
                    if (audio == null || !audio.has("items")) continue;
                    audio.getAsJsonArray("items").forEach(item -> items.put(item.getAsJsonObject().get("guid").getAsString(), item));
                }
            }
        }
        JsonArray tracks = new JsonArray();
        JsonParser.parseString(request.body()).getAsJsonObject().getAsJsonArray("guids").forEach(guid -> {
            JsonElement item = items.get(guid.getAsString());
            if (item != null) tracks.add(item);
        });
        JsonObject body = new JsonObject();
        body.add("tracks", tracks);
        return server.json(request, body.toString());
    }
}
