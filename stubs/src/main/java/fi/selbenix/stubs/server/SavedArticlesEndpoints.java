// Stand-in for the publisher's list service (the List API) that keeps each user's saved news articles, and for the
// feed of a user's saved articles (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Every request needs {@code Authorization: Bearer TOKEN} with a token the account service issued (401 without one,
 * 403 with another), except a list's feed asked without a token, which is a feed with the asset page
 * {@code saved-sign-in} (the app shows the page instead of the list). A user's lists are kept in memory, by the account's username. The feed of a list holds the
 * articles of the data folder's news feeds ({@code news/**.json}, each {@code {"articles": [...]}}) whose
 * {@code publisher_id} the list holds, in the list's order.
 */
final class SavedArticlesEndpoints {
    static final String PREFIX = "/news/lists";

    private final ContentServer server;
    private final Path news;
    private final Function<String, String> userWithToken;
    /** username -> list id -> item ids, in the order they were added. */
    private final Map<String, Map<String, Set<String>>> lists = new LinkedHashMap<>();

    private SavedArticlesEndpoints(ContentServer server, Path root, Function<String, String> userWithToken) {
        this.server = server;
        this.news = root.resolve("news");
        this.userWithToken = userWithToken;
    }

    /** userWithToken: the username of the account the token was issued to, or null. */
    static void register(ContentServer server, Path root, Function<String, String> userWithToken) {
        server.handle(PREFIX, new SavedArticlesEndpoints(server, root, userWithToken)::handle);
    }

    /**
     * GET /news/lists: {"lists": [{"id", "items": [{"id", "properties": {}}]}]}; PUT /news/lists/LIST/ITEM adds the
     * item, DELETE removes it (200 {}); GET /news/lists/LIST/feed.json: the news feed of the list's articles.
     */
    private Response handle(RecordedRequest request) throws IOException {
        String header = request.header("Authorization");
        if (header == null && request.method().equals("GET") && request.path().endsWith("/feed.json")) {
            // A signed-out reader's feed is the asset pack's page that asks them to sign in.
            return server.json(request, "{\"articles\": [], \"asset\": \"saved-sign-in\"}");
        }
        if (header == null || !header.startsWith("Bearer ")) return error(401, "E_NO_TOKEN");
        String user = userWithToken.apply(header.substring(7).trim());
        if (user == null) return error(403, "E_INVALID_TOKEN");
        String[] parts = request.path().substring(PREFIX.length()).replaceAll("^/+|/+$", "").split("/");
        synchronized (this) {
            Map<String, Set<String>> userLists = lists.computeIfAbsent(user, u -> new LinkedHashMap<>());
            if (parts.length == 1 && parts[0].isEmpty() && request.method().equals("GET")) {
                return server.json(request, all(userLists).toString());
            }
            if (parts.length == 2 && parts[1].equals("feed.json") && request.method().equals("GET")) {
                return server.json(request, feed(userLists.getOrDefault(parts[0], Set.of())).toString());
            }
            if (parts.length == 2 && request.method().equals("PUT")) {
                userLists.computeIfAbsent(parts[0], l -> new LinkedHashSet<>()).add(parts[1]);
                return Response.json(200, "{}");
            }
            if (parts.length == 2 && request.method().equals("DELETE")) {
                Set<String> items = userLists.get(parts[0]);
                if (items != null) items.remove(parts[1]);
                return Response.json(200, "{}");
            }
        }
        return error(404, "E_NOT_FOUND");
    }

    private static JsonObject all(Map<String, Set<String>> userLists) {
        JsonArray array = new JsonArray();
        userLists.forEach((id, items) -> {
            JsonObject list = new JsonObject();
            list.addProperty("id", id);
            JsonArray entries = new JsonArray();
            for (String item : items) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", item);
                entry.add("properties", new JsonObject());
                entries.add(entry);
            }
            list.add("items", entries);
            array.add(list);
        });
        JsonObject body = new JsonObject();
        body.add("lists", array);
        return body;
    }

    private JsonObject feed(Set<String> items) throws IOException {
        Map<String, JsonObject> articles = new LinkedHashMap<>();
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(news)) {
            try (Stream<Path> walk = Files.walk(news)) {
                walk.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add);
            }
        }
        for (Path file : files) {
            JsonElement parsed = JsonParser.parseString(Files.readString(file));
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("articles")) continue;
            for (JsonElement element : parsed.getAsJsonObject().getAsJsonArray("articles")) {
                JsonObject article = element.getAsJsonObject();
                JsonElement id = article.get("publisher_id");
                if (id != null && items.contains(id.getAsString())) articles.putIfAbsent(id.getAsString(), article);
            }
        }
        JsonArray array = new JsonArray();
        for (String item : items) {
            if (articles.containsKey(item)) array.add(articles.get(item));
        }
        JsonObject body = new JsonObject();
        body.add("articles", array);
        return body;
    }

    private static Response error(int status, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return Response.json(status, body.toString());
    }
}
