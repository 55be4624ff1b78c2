// Stand-in content server for local runs and tests: what a registered Handler answers.
package fi.selbenix.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A response: status, headers to set, body (empty for none). */
public record Response(int status, Map<String, String> headers, byte[] body) {

    /** A JSON response with the given status. */
    public static Response json(int status, String json) {
        return new Response(status, Map.of("Content-Type", "application/json; charset=utf-8"),
                json.getBytes(StandardCharsets.UTF_8));
    }
}
