// Stand-in content server for local runs and tests: a dynamic endpoint registered with ContentServer.handle.
package fi.selbenix.stubs.server;

import java.io.IOException;

/** Answers the requests under the path prefix it is registered for; the request is already recorded. */
@FunctionalInterface
public interface Handler {
    Response handle(RecordedRequest request) throws IOException;
}
