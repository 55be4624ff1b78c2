// Stand-in content server for local runs and tests: one request as the server received it.
package fi.selbenix.stubs.server;

import java.util.List;
import java.util.Map;

/**
 * A request the server received.
 *
 * @param path    the decoded path, e.g. "/issues/abc.json"
 * @param query   the raw query string as sent, "" when there is none
 * @param headers the request headers; names match case-insensitively
 * @param body    the body as UTF-8 text, "" when there is none
 */
public record RecordedRequest(String method, String path, String query,
                              Map<String, List<String>> headers, String body) {

    /** The first value of the named header (any case), or null. */
    public String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
