// Stand-in for the publisher's account service: sign-in (/authenticate/), the entitlements refresh, registration, the
// forgotten-password request and the sign-in web page, over the data folder's accounts/users.json
// (see stubs/data/README.md).
package fi.selbenix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts are those of accounts/users.json (read on every request) and those registered since the server
 * started (kept in memory). Each has a username, a password and the token the server issues it; only the accounts of
 * the data file have product access: a registered account gets a token that no item's .access sidecar lists, and no
 * access.
 */
final class AccountEndpoints {
    static final String FOLDER = "accounts";

    private final Path users;
    /** Accounts registered since the server started, by username (lower case). */
    private final Map<String, JsonObject> registered = new HashMap<>();

    private AccountEndpoints(Path root) {
        this.users = root.resolve(FOLDER).resolve("users.json");
    }

    static void register(ContentServer server, Path root) {
        AccountEndpoints endpoints = new AccountEndpoints(root);
        server.handle("/authenticate/", endpoints::authenticate);
        server.handle("/accounts/entitlements", endpoints::entitlements);
        server.handle("/accounts/register", endpoints::registration);
        server.handle("/accounts/forgot-password", endpoints::forgotPassword);
        server.handle("/accounts/web-sign-in", endpoints::webSignIn);
        if (Files.isDirectory(root.resolve("news"))) SavedArticlesEndpoints.register(server, root, endpoints::userWithToken);
        if (Files.exists(root.resolve(FOLDER).resolve(AuthorEndpoints.FILE))) AuthorEndpoints.register(server, root);
    }

    // --- accounts

    private synchronized List<JsonObject> accounts() throws IOException {
        List<JsonObject> accounts = new ArrayList<>();
        for (JsonElement user : JsonParser.parseString(Files.readString(users)).getAsJsonObject().getAsJsonArray("users")) {
            accounts.add(user.getAsJsonObject());
        }
        accounts.addAll(registered.values());
        return accounts;
    }

    private JsonObject account(String username) throws IOException {
        for (JsonObject account : accounts()) {
            if (text(account, "username").equalsIgnoreCase(username.trim())) return account;
        }
        return null;
    }

    private JsonObject accountWithToken(String token) throws IOException {
        for (JsonObject account : accounts()) {
            if (text(account, "token").equals(token)) return account;
        }
        return null;
    }

    /** The username of the account the token was issued to, or null. */
    private String userWithToken(String token) {
        try {
            JsonObject account = accountWithToken(token);
            return account == null ? null : text(account, "username");
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** "user:password" of a Basic Authorization header, or null. */
    static String[] basicCredentials(RecordedRequest request) {
        String header = request.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The account the credentials name, or the error to answer: unknown user or wrong password. */
    private Object signIn(String[] credentials) throws IOException {
        JsonObject account = credentials == null ? null : account(credentials[0]);
        if (account == null) return "external_user_not_found";
        if (!text(account, "password").equals(credentials[1])) return "E_INVALID_CREDENTIALS";
        return account;
    }

    private static Response error(int status, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return Response.json(status, body.toString());
    }

    private static JsonArray productAccess(JsonObject account) {
        return account.has("product_access") ? account.getAsJsonArray("product_access") : new JsonArray();
    }

    /**
     * The token issued to a registered account: a JWT (unsigned; the server knows the tokens it issued) naming the
     * account as its subject, with a random id.
     */
    static String issuedToken(String username) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", username);
        claims.addProperty("jti", UUID.randomUUID().toString());
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // --- endpoints

    /**
     * GET /authenticate/ with Basic credentials: {"maggio_bearer_token", "product_access"} of the account; 401 with
     * {"error": "external_user_not_found"} for an unknown user and {"error": "E_INVALID_CREDENTIALS"} for a wrong
     * password.
     */
    private Response authenticate(RecordedRequest request) throws IOException {
        Object result = signIn(basicCredentials(request));
        if (result instanceof String error) return error(401, error);
        JsonObject account = (JsonObject) result;
        JsonObject body = new JsonObject();
        body.addProperty("maggio_bearer_token", text(account, "token"));
        body.add("product_access", productAccess(account));
        return Response.json(200, body.toString());
    }

    /**
     * POST (form: token, jwt, purchase_details; or Basic credentials): the account's entitlements
     * {"authorization": {"blob", "expires_at"}, "maggio_bearer_token"}; without credentials none
     * ({"authorization": null}); 401 for a token or credentials of no account. Purchase details are not taken as
     * entitlements: no store here can confirm a purchase.
     */
    private Response entitlements(RecordedRequest request) throws IOException {
        Map<String, String> form = form(request.body());
        JsonObject account = null;
        if (form.containsKey("token")) {
            account = accountWithToken(form.get("token"));
            if (account == null) return error(401, "E_INVALID_TOKEN");
        } else if (request.header("Authorization") != null) {
            Object result = signIn(basicCredentials(request));
            if (result instanceof String error) return error(401, error);
            account = (JsonObject) result;
        }
        JsonObject body = new JsonObject();
        if (account == null) {
            body.add("authorization", JsonNull.INSTANCE);
            body.add("maggio_bearer_token", JsonNull.INSTANCE);
            return Response.json(200, body.toString());
        }
        // The blob names the user and their product access; it expires in a day.
        JsonObject entitlements = new JsonObject();
        entitlements.addProperty("user", text(account, "username"));
        entitlements.add("product_access", productAccess(account));
        JsonObject authorization = new JsonObject();
        authorization.addProperty("blob", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(entitlements.toString().getBytes(StandardCharsets.UTF_8)));
        authorization.addProperty("expires_at", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        body.add("authorization", authorization);
        body.addProperty("maggio_bearer_token", text(account, "token"));
        return Response.json(200, body.toString());
    }

    /**
     * POST a JSON object of the register form's fields (username or email, password, ...): a new account, kept in
     * memory, answered {"success": true, "username", "password"}; {"success": false, "error"} when a field is missing
     * or the username is taken.
     */
    private Response registration(RecordedRequest request) throws IOException {
        JsonObject fields = JsonParser.parseString(request.body()).getAsJsonObject();
        String username = text(fields, "username").isEmpty() ? text(fields, "email").trim() : text(fields, "username").trim();
        String password = text(fields, "password");
        JsonObject body = new JsonObject();
        if (username.isEmpty() || password.isEmpty()) {
            body.addProperty("success", false);
            body.addProperty("error", "An email address and a password are needed.");
        } else if (account(username) != null) {
            body.addProperty("success", false);
            body.addProperty("error", "An account with this email address already exists.");
        } else {
            JsonObject account = new JsonObject();
            account.addProperty("username", username);
            account.addProperty("password", password);
            account.addProperty("token", issuedToken(username));
            synchronized (this) {
                registered.put(username.toLowerCase(Locale.ROOT), account);
            }
            body.addProperty("success", true);
            body.addProperty("username", username);
            body.addProperty("password", password);
        }
        return Response.json(200, body.toString());
    }

    /**
     * POST {"email"}: {"success": true} when an account has that username (a mail with a reset link would go out),
     * else {"success": false, "error"}.
     */
    private Response forgotPassword(RecordedRequest request) throws IOException {
        String email = text(JsonParser.parseString(request.body()).getAsJsonObject(), "email").trim();
        JsonObject account = email.isEmpty() ? null : account(email);
        JsonObject body = new JsonObject();
        body.addProperty("success", account != null);
        if (account == null) body.addProperty("error", "No account has this email address.");
        return Response.json(200, body.toString());
    }

    /**
     * The sign-in web page (the in-app or an outside browser): GET ?return=LINK shows a form of username and password;
     * its POST answers a redirect to LINK?token=TOKEN&displayname=NAME (the app takes that link), or the form again
     * with an error.
     */
    private Response webSignIn(RecordedRequest request) throws IOException {
        Map<String, String> fields = form(request.method().equals("POST") ? request.body() : request.query());
        String returnLink = fields.getOrDefault("return", "");
        String error = "";
        if (request.method().equals("POST")) {
            Object result = signIn(new String[] {fields.getOrDefault("username", ""), fields.getOrDefault("password", "")});
            if (result instanceof JsonObject account && !returnLink.isEmpty()) {
                String location = returnLink + (returnLink.contains("?") ? "&" : "?") + "token=" + encode(text(account, "token"))
                        + "&displayname=" + encode(text(account, "display_name"));
                return new Response(302, Map.of("Location", location), new byte[0]);
            }
            error = "<p>Incorrect email or password.</p>";
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body><h1>Sign in</h1>"
                + error + "<form method=\"post\" action=\"/accounts/web-sign-in\">"
                + "<input type=\"hidden\" name=\"return\" value=\"" + returnLink.replace("&", "&amp;").replace("\"", "&quot;") + "\">"
                + "<p><label>Email <input name=\"username\" type=\"email\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
        return new Response(200, Map.of("Content-Type", "text/html; charset=utf-8"), page.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        if (body.isEmpty()) return fields;
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.putIfAbsent(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
