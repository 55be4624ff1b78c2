// Stand-in for the push notification service's server side: the app's registrations (token and topics) and the
// sending of a message to the installs that subscribed to its topic (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST /push/register {"app_id", "platform", "token", "install_id", "topics": [...]} stores the install's
 * registration (the config's registration_url; a later one of the same install replaces it); GET /push/registrations
 * answers {"registrations": [...]} as stored; POST /push/send {"topic"?, ...message data} answers {"tokens": [...]}:
 * the tokens of the installs registered for the topic (all registered installs when no topic is given), to which the
 * push service then delivers the message. Registrations are kept in memory.
 */
final class PushEndpoints {
    private final Map<String, JsonObject> registrations = new LinkedHashMap<>();

    static void register(ContentServer server) {
        PushEndpoints endpoints = new PushEndpoints();
        server.handle("/push/register", endpoints::register);
        server.handle("/push/registrations", endpoints::registrations);
        server.handle("/push/send", endpoints::send);
    }

    private synchronized Response register(RecordedRequest request) {
        JsonObject registration = object(request);
        if (registration == null || !registration.has("token") || !registration.has("install_id")) {
            return Response.json(400, "{\"error\": \"token and install_id are needed\"}");
        }
        registrations.put(registration.get("install_id").getAsString(), registration);
        return Response.json(200, "{}");
    }

    private synchronized Response registrations(RecordedRequest request) {
        JsonArray all = new JsonArray();
        registrations.values().forEach(all::add);
        JsonObject answer = new JsonObject();
        answer.add("registrations", all);
        return Response.json(200, answer.toString());
    }

    private synchronized Response send(RecordedRequest request) {
        JsonObject message = object(request);
        if (message == null) return Response.json(400, "{\"error\": \"a message object is needed\"}");
        String topic = message.has("topic") ? message.get("topic").getAsString() : null;
        JsonArray tokens = new JsonArray();
        for (JsonObject registration : registrations.values()) {
            JsonArray topics = registration.has("topics") ? registration.getAsJsonArray("topics") : new JsonArray();
            boolean subscribed = false;
            for (JsonElement subscribedTopic : topics) subscribed |= subscribedTopic.getAsString().equals(topic);
            if (topic == null || subscribed) tokens.add(registration.get("token"));
        }
        JsonObject answer = new JsonObject();
        answer.add("tokens", tokens);
        return Response.json(200, answer.toString());
    }

    private static JsonObject object(RecordedRequest request) {
        try {
            JsonElement body = JsonParser.parseString(request.body());
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
