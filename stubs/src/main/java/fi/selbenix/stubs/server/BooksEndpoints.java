// Stand-in content server for local runs and tests: the books library's dynamic endpoints (metadata, compositions,
// search, recommendations, ratings, reading list and read books) over the data folder's
// books/ (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The books library's endpoints. The catalogue is read from the data folder on every request:
 * books/metadata/GUID.json (one book or album each) and the episodes of books/podcasts/GUID.json.
 * What a user writes (ratings, reading list, read books) is kept in memory per user, a user being an
 * accepted bearer token of books/users.access; other tokens are refused as the server's .access rules say.
 */
final class BooksEndpoints {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ContentServer server;
    private final Path books;
    /** Per user and list name ("reading-list", "read-books"): guid to the date it was added. */
    private final Map<String, Map<String, String>> lists = new HashMap<>();
    /** Per user: guid to rating. */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();

    private BooksEndpoints(ContentServer server, Path root) {
        this.server = server;
        this.books = root.resolve("books");
    }

    static void register(ContentServer server, Path root) {
        BooksEndpoints endpoints = new BooksEndpoints(server, root);
        server.handle("/books/book/metadata", endpoints::metadata);
        server.handle("/books/compositions/", endpoints::composition);
        server.handle("/books/search", endpoints::search);
        server.handle("/books/podcasts/query", endpoints::podcastQuery);
        server.handle("/books/recommendations/", endpoints::recommendations);
        server.handle("/books/ratings", endpoints::ratings);
        server.handle("/books/reading-list", request -> endpoints.syncedList(request, "reading-list"));
        server.handle("/books/read-books", request -> endpoints.syncedList(request, "read-books"));
        PositionSyncEndpoints.register(server, endpoints::refused);
        PlaylistsEndpoints.register(server, endpoints.books, endpoints::refused);
        DrmLicenseEndpoint.register(server);
    }

    // --- catalogue

    /** Every item by guid: books and albums, then podcast episodes. */
    private synchronized Map<String, JsonObject> catalogue() throws IOException {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        for (Path file : jsonFiles("metadata")) {
            JsonObject item = read(file).getAsJsonObject();
            items.put(item.get("guid").getAsString(), item);
        }
        for (Path file : jsonFiles("podcasts")) {
            for (JsonElement episode : read(file).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("episodes")) {
                items.put(episode.getAsJsonObject().get("guid").getAsString(), episode.getAsJsonObject());
            }
        }
        return items;
    }

    private List<Path> jsonFiles(String folder) throws IOException {
        Path dir = books.resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        }
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    private static String text(JsonObject item, String key) {
        JsonElement value = item.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String kind(JsonObject item) {
        return item.has("series_guid") ? "podcast" : item.has("kind") ? text(item, "kind") : "book";
    }

    /** The guids of the item's other formats (other_formats: {audiobook, epub, ...}). */
    private static List<String> otherFormats(JsonObject item) {
        List<String> guids = new ArrayList<>();
        if (item.has("other_formats")) {
            item.getAsJsonObject("other_formats").entrySet().forEach(format -> guids.add(format.getValue().getAsString()));
        }
        return guids;
    }

    /** Lists a book once: false when the item or one of its other formats is already in listed, else adds it. */
    private static boolean once(JsonObject item, Set<String> listed) {
        if (listed.contains(text(item, "guid")) || otherFormats(item).stream().anyMatch(listed::contains)) return false;
        return listed.add(text(item, "guid"));
    }

    private static boolean published(JsonObject item) {
        String date = text(item, "publication_date");
        return date.isEmpty() || Instant.parse(date).isBefore(Instant.now());
    }

    /**
     * GET /books/podcasts/query?episode_rss_guid=ID or ?feed_rss_channel_link=LINK (the config's podcast_query_url):
     * the series (books/podcasts/GUID.json) that has the episode of that RSS guid, or whose rss_channel_link it is;
     * 404 when none has.
     */
    private Response podcastQuery(RecordedRequest request) throws IOException {
        Map<String, String> query = query(request);
        for (Path file : jsonFiles("podcasts")) {
            JsonObject series = read(file).getAsJsonObject();
            JsonObject data = series.getAsJsonObject("data");
            boolean found = query.containsKey("feed_rss_channel_link")
                    && text(data, "rss_channel_link").equals(query.get("feed_rss_channel_link"));
            for (JsonElement episode : data.getAsJsonArray("episodes")) {
                found |= query.containsKey("episode_rss_guid")
                        && text(episode.getAsJsonObject(), "rss_guid").equals(query.get("episode_rss_guid"));
            }
            if (found) return answer(request, series);
        }
        return Response.json(404, "{\"error\": \"no such podcast\"}");
    }

    // --- metadata, compositions, search, recommendations

    /**
     * POST {"book_guids": [...]}: {"data": [the metadata of those guids the catalogue has, each with its other formats]}
     * (the app shows a book's formats as one item and asks only for the guid it shows).
     */
    private Response metadata(RecordedRequest request) throws IOException {
        Map<String, JsonObject> catalogue = catalogue();
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonElement guid : JsonParser.parseString(request.body()).getAsJsonObject().getAsJsonArray("book_guids")) {
            JsonObject item = catalogue.get(guid.getAsString());
            if (item == null) continue;
            found.put(guid.getAsString(), item);
            for (String other : otherFormats(item)) {
                if (catalogue.containsKey(other)) found.putIfAbsent(other, catalogue.get(other));
            }
        }
        JsonArray data = new JsonArray();
        found.values().forEach(data::add);
        return answer(request, data(data));
    }

    /** GET NAME.json: books/compositions/NAME.json, its "books" completed with the listed items and their other formats. */
    private Response composition(RecordedRequest request) throws IOException {
        Path file = books.resolve("compositions").resolve(request.path().substring("/books/compositions/".length())).normalize();
        if (!file.startsWith(books.resolve("compositions")) || !Files.isRegularFile(file)) return new Response(404, Map.of(), new byte[0]);
        JsonObject composition = read(file).getAsJsonObject();
        JsonObject data = composition.getAsJsonObject("data");
        if (!data.has("books")) data.add("books", new JsonArray());
        JsonArray items = data.getAsJsonArray("books");
        Set<String> present = new LinkedHashSet<>();
        items.forEach(item -> present.add(text(item.getAsJsonObject(), "guid")));
        Map<String, JsonObject> catalogue = catalogue();
        List<String> wanted = new ArrayList<>();
        for (JsonElement list : data.getAsJsonArray("book_lists")) {
            list.getAsJsonObject().getAsJsonArray("books").forEach(guid -> wanted.add(guid.getAsString()));
        }
        for (int i = 0; i < wanted.size(); i++) {
            JsonObject item = catalogue.get(wanted.get(i));
            if (item == null || !present.add(wanted.get(i))) continue;
            items.add(item);
            wanted.addAll(otherFormats(item));
        }
        return answer(request, composition);
    }

    /** GET ?q=WORDS[&kind=book|album|podcast]: {"data": [items whose texts hold every word, of that kind; a book once]}. */
    private Response search(RecordedRequest request) throws IOException {
        Map<String, String> query = query(request);
        List<String> words = List.of(query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"));
        String kind = query.get("kind");
        JsonArray data = new JsonArray();
        Set<String> listed = new LinkedHashSet<>();
        for (JsonObject item : catalogue().values()) {
            String texts = String.join(" ", text(item, "title"), text(item, "author"), text(item, "artist"),
                    text(item, "series_title"), text(item, "description")).toLowerCase(Locale.ROOT);
            if ((kind == null || kind.equals(kind(item))) && words.stream().allMatch(texts::contains) && once(item, listed)) {
                data.add(item);
            }
        }
        return answer(request, data(data));
    }

    /**
     * POST to customer: {"data": [{"recommendations": the newest published items of the request's "kind" (all kinds
     * without one), a book once, at most its "count"}]}. POST to product: {"data": {"recommendations": the other items that share the
     * "guid" item's category or author}}.
     */
    private Response recommendations(RecordedRequest request) throws IOException {
        JsonObject asked = JsonParser.parseString(request.body()).getAsJsonObject();
        Map<String, JsonObject> catalogue = catalogue();
        JsonArray guids = new JsonArray();
        if (request.path().endsWith("/product")) {
            JsonObject product = catalogue.get(text(asked, "guid"));
            if (product == null) return new Response(404, Map.of(), new byte[0]);
            List<String> same = new ArrayList<>(otherFormats(product));
            same.add(text(product, "guid"));
            for (JsonObject item : catalogue.values()) {
                if (same.contains(text(item, "guid"))) continue;
                boolean sameCategory = !category(product).isEmpty() && category(product).equals(category(item));
                boolean sameAuthor = !text(product, "author").isEmpty() && text(product, "author").equals(text(item, "author"));
                if (sameCategory || sameAuthor) guids.add(text(item, "guid"));
            }
            JsonObject list = new JsonObject();
            list.add("recommendations", guids);
            return answer(request, data(list));
        }
        String kind = asked.has("kind") ? text(asked, "kind") : null;
        int count = asked.has("count") ? asked.get("count").getAsInt() : 5;
        Set<String> listed = new LinkedHashSet<>();
        catalogue.values().stream()
                .filter(item -> (kind == null || kind.equals(kind(item))) && published(item))
                .sorted(Comparator.comparing((JsonObject item) -> text(item, "publication_date")).reversed())
                .filter(item -> once(item, listed))
                .limit(count)
                .forEach(item -> guids.add(text(item, "guid")));
        JsonObject list = new JsonObject();
        list.add("recommendations", guids);
        JsonArray lists = new JsonArray();
        lists.add(list);
        return answer(request, data(lists));
    }

    private static String category(JsonObject item) {
        return item.has("extra_metadata") ? text(item.getAsJsonObject("extra_metadata"), "category") : "";
    }

    // --- the user's data

    /**
     * GET ratings.json: {"ratings": [{guid, average_rating, rating_count, user_rating}]}, from books/ratings/others.json
     * ({guid: [ratings of other readers]}) and the users' ratings; user_rating for the token's user only. POST
     * {"guid", "rating" 1-5} stores the user's rating.
     */
    private synchronized Response ratings(RecordedRequest request) throws IOException {
        boolean signed = request.header("Authorization") != null || request.method().equals("POST");
        Response refused = signed ? refused(request) : null;
        if (refused != null) return refused;
        String user = signed ? request.header("Authorization") : null;
        if (request.method().equals("POST")) {
            JsonObject rating = JsonParser.parseString(request.body()).getAsJsonObject();
            int value = rating.get("rating").getAsInt();
            if (value < 1 || value > 5 || !catalogue().containsKey(text(rating, "guid"))) return Response.json(400, "{}");
            ratings.computeIfAbsent(user, u -> new HashMap<>()).put(text(rating, "guid"), value);
            return answer(request, rating);
        }
        Map<String, List<Integer>> all = new LinkedHashMap<>();
        Path others = books.resolve("ratings/others.json");
        if (Files.isRegularFile(others)) {
            read(others).getAsJsonObject().entrySet().forEach(entry ->
                    entry.getValue().getAsJsonArray().forEach(value ->
                            all.computeIfAbsent(entry.getKey(), g -> new ArrayList<>()).add(value.getAsInt())));
        }
        ratings.values().forEach(byGuid -> byGuid.forEach((guid, value) -> all.computeIfAbsent(guid, g -> new ArrayList<>()).add(value)));
        JsonArray list = new JsonArray();
        all.forEach((guid, values) -> {
            JsonObject item = new JsonObject();
            item.addProperty("guid", guid);
            item.addProperty("average_rating", values.stream().mapToInt(Integer::intValue).average().orElse(0));
            item.addProperty("rating_count", values.size());
            Integer own = user == null ? null : ratings.getOrDefault(user, Map.of()).get(guid);
            if (own != null) item.addProperty("user_rating", own);
            list.add(item);
        });
        JsonObject body = new JsonObject();
        body.add("ratings", list);
        return answer(request, body);
    }

    /**
     * The reading list and read books sync: GET gives the user's list {"items": [{contentGuid, date}]}; POST
     * {"edits": [{contentGuid, newState added|removed, date}], "date"} applies the edits in order, then gives the list.
     */
    private synchronized Response syncedList(RecordedRequest request, String name) {
        Response refused = refused(request);
        if (refused != null) return refused;
        Map<String, String> list = lists.computeIfAbsent(name + " " + request.header("Authorization"), k -> new LinkedHashMap<>());
        if (request.method().equals("POST")) {
            for (JsonElement element : JsonParser.parseString(request.body()).getAsJsonObject().getAsJsonArray("edits")) {
                JsonObject edit = element.getAsJsonObject();
                if (text(edit, "newState").equals("added")) list.put(text(edit, "contentGuid"), text(edit, "date"));
                else list.remove(text(edit, "contentGuid"));
            }
        }
        JsonArray items = new JsonArray();
        list.forEach((guid, date) -> {
            JsonObject item = new JsonObject();
            item.addProperty("contentGuid", guid);
            item.addProperty("date", date);
            items.add(item);
        });
        JsonObject body = new JsonObject();
        body.add("items", items);
        return answer(request, body);
    }

    /** Null for a request with a token that books/users.access lists, else the 401 or 403 to answer. */
    private Response refused(RecordedRequest request) {
        Path users = books.resolve("users.access");
        try {
            return ContentServer.checkAccess(request, Files.isRegularFile(users) ? ContentServer.lines(users) : List.of());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- helpers

    private Response answer(RecordedRequest request, JsonElement body) {
        return server.json(request, GSON.toJson(body));
    }

    private static JsonObject data(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static Map<String, String> query(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.query().split("&")) {
            if (pair.isEmpty()) continue;
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
