// Stand-in for the author service of preview builds: an author's sign-in answered with the accounts (publications)
// the author may preview, over the data folder's accounts/authors.json (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
        String[] credentials = AccountEndpoints.basicCredentials(request);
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
}
