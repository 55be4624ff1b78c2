// Stand-in content server for local runs and tests: the DRM licence server of protected audio (the licence URL of
// the protected track's DASH manifest, here /books/drm/license; see stubs/data/README.md). It is not rebuilt: it
// refuses every licence request.
package fi.selbenix.stubs.server;

/** The licence server: every key request (recorded by the server) is answered 403 with an error JSON. */
final class DrmLicenseEndpoint {
    private DrmLicenseEndpoint() {}

    /** Registered by BooksEndpoints beside the books it licenses. */
    static void register(ContentServer server) {
        server.handle("/books/drm/license", request -> Response.json(403, "{\"error\": \"no licence\"}"));
    }
}
