// Stand-in for the push service's delivery to the app (the push service, Firebase Cloud Messaging, is not part of this
// build): it gives the app's install a token and hands it the messages the push server sends to that token.
package fi.selbenix.stubs.push;

import android.content.Intent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The intents the push service starts the app's messaging service with: the install's token (made once per process)
 * and each message's data as string extras. A message is sent through the stand-in server's push endpoint
 * (POST /push/send), which answers the tokens registered for the message's topic; the message is delivered only when
 * this install's token is among them. The host starts the app's service that takes each intent.
 */
public final class PushDelivery {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static String token;

    private PushDelivery() {}

    /** Whether the install was given its token yet. */
    public static synchronized boolean hasToken() {
        return token != null;
    }

    /** The intent that gives the app's install its token. */
    public static synchronized Intent tokenIntent(String packageName) {
        if (token == null) token = "push-" + UUID.randomUUID();
        return new Intent(ACTION_NEW_TOKEN).setPackage(packageName).putExtra("token", token);
    }

    /**
     * Sends the message (its data, with an optional "topic") to the push server at serverBaseUrl and answers the
     * intents that deliver it to this install: none when the install has no token or is not registered for the topic.
     */
    public static synchronized List<Intent> send(String serverBaseUrl, String packageName, Map<String, String> message)
            throws IOException {
        JsonObject body = new JsonObject();
        message.forEach(body::addProperty);
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(serverBaseUrl), "/push/send").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject answer;
        try (InputStream in = post.getInputStream()) {
            answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<Intent> deliveries = new ArrayList<>();
        for (JsonElement listed : answer.getAsJsonArray("tokens")) {
            if (!listed.getAsString().equals(token)) continue;
            Intent intent = new Intent(ACTION_RECEIVE).setPackage(packageName);
            message.forEach((key, value) -> {
                if (!key.equals("topic")) intent.putExtra(key, value);
            });
            deliveries.add(intent);
        }
        return deliveries;
    }
}
