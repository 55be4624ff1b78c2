// Stand-in for the author service of preview builds: an author's sign-in answered with the accounts (publications)
// the author may preview, over the data folder's accounts/authors.json (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** The authors are those of accounts/authors.json (read on every request), each with a password and accounts. */
final class AuthorEndpoints {
    static final String FILE = "authors.json";

    private final ContentServer server;
    private final Path authors;

    private AuthorEndpoints(ContentServer server, Path root) {
        this.server = server;
        this.authors = root.resolve(AccountEndpoints.FOLDER).resolve(FILE);
    }

    static void register(ContentServer server, Path root) {
        server.handle("/author/authenticate/", new AuthorEndpoints(server, root)::authenticate);
    }

    /**
     * GET /author/authenticate/ with Basic credentials: {"authenticated": true, "accounts": [{"name", "server_name",
     * "richie_app_ids", "richie_app_id_retina"}]} of the author; 401 {"authenticated": false} for an unknown author or
     * a wrong password.
     */
    private Response authenticate(RecordedRequest request) throws IOException {
        String[] credentials = credentials(request.header("Authorization"));
        for (JsonElement element : JsonParser.parseString(Files.readString(authors)).getAsJsonObject().getAsJsonArray("authors")) {
            JsonObject author = element.getAsJsonObject();
            if (credentials != null && author.get("username").getAsString().equalsIgnoreCase(credentials[0].trim())
                    && author.get("password").getAsString().equals(credentials[1])) {
                JsonObject body = new JsonObject();
                body.addProperty("authenticated", true);
                body.add("accounts", author.get("accounts"));
                return server.json(request, body.toString());
            }
        }
        return Response.json(401, "{\"authenticated\": false}");
    }

    /** "user", "password" of a Basic Authorization header, or null. */
    private static String[] credentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
