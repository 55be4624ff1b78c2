// Stand-in content server for local runs and tests: the reading and listening position sync service
// (reading_position_sync_url, here /books/positions; see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The position sync service: a user (one per accepted bearer token) registers once and gets a user key, each of
 * its devices registers with that key and gets a device key; a device uploads its latest position of a content and
 * reads the latest positions of all the user's devices. Kept in memory.
 */
final class PositionSyncEndpoints {
    static final String PREFIX = "/books/positions/";

    private final ContentServer server;
    private final Function<RecordedRequest, Response> refused;
    /** Token (Authorization header) to user key. */
    private final Map<String, String> users = new HashMap<>();
    /** Device key to {user_key, name}. */
    private final Map<String, JsonObject> devices = new HashMap<>();
    /** Per user key: "device key content key" to the uploaded position. */
    private final Map<String, Map<String, JsonObject>> positions = new HashMap<>();

    private PositionSyncEndpoints(ContentServer server, Function<RecordedRequest, Response> refused) {
        this.server = server;
        this.refused = refused;
    }

    /** Registered by BooksEndpoints, whose users (books/users.access) it answers. */
    static void register(ContentServer server, Function<RecordedRequest, Response> refused) {
        PositionSyncEndpoints endpoints = new PositionSyncEndpoints(server, refused);
        server.handle(PREFIX, endpoints::answer);
    }

    private synchronized Response answer(RecordedRequest request) {
        Response refusal = refused.apply(request);
        if (refusal != null) return refusal;
        String user = users.computeIfAbsent(request.header("Authorization"), token -> UUID.randomUUID().toString());
        String[] path = request.path().substring(PREFIX.length()).split("/");
        boolean post = request.method().equals("POST");
        if (post && path.length == 1 && path[0].equals("users")) {
            return json(request, "user_key", user);
        }
        if (post && path.length == 1 && path[0].equals("devices")) {
            JsonObject device = JsonParser.parseString(request.body()).getAsJsonObject();
            if (!user.equals(text(device, "user_key"))) return Response.json(403, "{}");
            String key = UUID.randomUUID().toString();
            devices.put(key, device);
            return json(request, "device_key", key);
        }
        if (post && path.length == 1 && path[0].equals("positions")) {
            JsonObject position = JsonParser.parseString(request.body()).getAsJsonObject();
            String device = text(position, "device_key");
            if (!devices.containsKey(device) || !user.equals(text(devices.get(device), "user_key"))) return Response.json(403, "{}");
            positions.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(device + " " + position.get("content_key"), position);
            return Response.json(200, "{}");
        }
        if (request.method().equals("GET") && path.length == 3 && path[0].equals("users") && path[2].equals("positions")) {
            if (!user.equals(path[1])) return Response.json(403, "{}");
            JsonArray list = new JsonArray();
            positions.getOrDefault(user, Map.of()).values().forEach(uploaded -> {
                JsonObject position = uploaded.deepCopy();
                position.addProperty("device_name", text(devices.get(text(uploaded, "device_key")), "name"));
                list.add(position);
            });
            JsonObject body = new JsonObject();
            body.add("positions", list);
            return server.json(request, body.toString());
        }
        return Response.json(404, "{}");
    }

    private Response json(RecordedRequest request, String name, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(name, value);
        return server.json(request, body.toString());
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
