// Stand-in for the news service's search: the articles of the data folder's section feeds (news/feeds/) that
// match a query (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * GET /news/search?q=WORDS answers a section feed {"articles": [...]} of the articles of every news/feeds/*.json
 * whose title or section title holds every word (any case), each article once, in the feeds' order.
 */
final class NewsEndpoints {
    static final String FOLDER = "news/feeds";

    private final ContentServer server;
    private final Path feeds;

    private NewsEndpoints(ContentServer server, Path root) {
        this.server = server;
        this.feeds = root.resolve(FOLDER);
    }

    static void register(ContentServer server, Path root) {
        server.handle("/news/search", new NewsEndpoints(server, root)::search);
    }

    private Response search(RecordedRequest request) throws IOException {
        String query = "";
        for (String pair : request.query().split("&")) {
            if (pair.startsWith("q=")) query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        List<String> words = Stream.of(query.toLowerCase(Locale.ROOT).split("\\s+")).filter(w -> !w.isEmpty()).toList();
        JsonArray found = new JsonArray();
        Set<String> ids = new HashSet<>();
        List<Path> files;
        try (Stream<Path> list = Files.list(feeds)) {
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            JsonArray articles = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("articles");
            for (JsonElement element : articles) {
                JsonObject article = element.getAsJsonObject();
                String text = (string(article, "title") + " " + string(article, "section_title")).toLowerCase(Locale.ROOT);
                if (!words.isEmpty() && words.stream().allMatch(text::contains) && ids.add(string(article, "id"))) {
                    found.add(article);
                }
            }
        }
        JsonObject feed = new JsonObject();
        feed.add("articles", found);
        return server.json(request, feed.toString());
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
