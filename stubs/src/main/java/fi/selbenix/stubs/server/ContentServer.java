// Stand-in content server for local runs and tests: serves the files of a data folder over HTTP on the
// loopback address and records every request it receives.
package fi.selbenix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Serves the files of a data folder on 127.0.0.1 and records every request. GET/HEAD /a/b serves dataDir/a/b
 * ("index.json" for a folder or a path ending in "/"); POST/PUT/DELETE answer with the path's file, or "{}".
 * Sidecar files beside a data file shape its answer (see stubs/data/README.md): {@code <name>.headers},
 * {@code <name>.status} and {@code <name>.access}. Handlers registered with {@link #handle} answer first.
 */
public final class ContentServer {

    private static final Set<String> WRITE_METHODS = Set.of("POST", "PUT", "DELETE");
    private static final List<String> SIDECARS = List.of(".headers", ".status", ".access");
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";
    private static final byte[] EMPTY = new byte[0];
    private static final String SERVER_TOKEN = "{{server}}";
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("js", "text/javascript; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("zip", "application/zip"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("epub", "application/epub+zip"),
            Map.entry("sqlite", "application/vnd.sqlite3"));

    private final Path root;
    private final int port;
    private final List<RecordedRequest> recorded = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** A server for dataDir on the given port (0: any free port). */
    public ContentServer(File dataDir, int port) {
        this.root = dataDir.toPath().toAbsolutePath().normalize();
        this.port = port;
        if (Files.isDirectory(root.resolve(AdsEndpoints.FOLDER))) AdsEndpoints.register(this, root);
        if (Files.isDirectory(root.resolve(AccountEndpoints.FOLDER))) AccountEndpoints.register(this, root);
        if (Files.isDirectory(root.resolve(NewsEndpoints.FOLDER))) NewsEndpoints.register(this, root);
    }

    public synchronized void start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        if (!Files.isDirectory(root)) throw new FileNotFoundException("no data folder: " + root);
        if (Files.isDirectory(root.resolve("books"))) BooksEndpoints.register(this, root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The bound address, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("not started");
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    /** The requests received so far, oldest first (a copy). */
    public List<RecordedRequest> recorded() {
        synchronized (recorded) {
            return List.copyOf(recorded);
        }
    }

    /** Lets handler answer every path that starts with pathPrefix (the longest registered prefix wins). */
    public void handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            RecordedRequest request = record(exchange);
            Response response;
            try {
                Handler handler = handlerFor(request.path());
                response = handler != null ? handler.handle(request) : serve(request);
            } catch (IOException | RuntimeException e) {
                response = new Response(500, Map.of("Content-Type", TYPES.get("txt")),
                        String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            send(exchange, response);
        } finally {
            exchange.close();
        }
    }

    private RecordedRequest record(HttpExchange exchange) throws IOException {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, List.copyOf(values)));
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RecordedRequest request = new RecordedRequest(exchange.getRequestMethod(), uri.getPath(), query,
                Collections.unmodifiableMap(headers), body);
        recorded.add(request);
        return request;
    }

    private Handler handlerFor(String path) {
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : handlers.get(best);
    }

    /** A handler's JSON answer: {{server}} replaced, a strong ETag, 304 on a matching If-None-Match. */
    Response json(RecordedRequest request, String json) {
        byte[] body = json.replace(SERVER_TOKEN, baseUrl()).getBytes(StandardCharsets.UTF_8);
        String etag = etag(body);
        if (matches(request.header("If-None-Match"), etag)) return new Response(304, Map.of("ETag", etag), EMPTY);
        return new Response(200, Map.of("Content-Type", TYPES.get("json"), "ETag", etag), body);
    }

    private Response serve(RecordedRequest request) throws IOException {
        boolean read = request.method().equals("GET") || request.method().equals("HEAD");
        if (!read && !WRITE_METHODS.contains(request.method())) {
            return new Response(405, Map.of("Allow", "GET, HEAD, POST, PUT, DELETE"), EMPTY);
        }
        Path file = fileFor(request.path());
        if (file == null) return new Response(404, Map.of(), EMPTY);
        Path statusFile = sidecar(file, ".status");
        boolean exists = Files.isRegularFile(file);
        if (read && !exists && !Files.isRegularFile(statusFile)) return new Response(404, Map.of(), EMPTY);

        Path accessFile = sidecar(file, ".access");
        if (Files.isRegularFile(accessFile)) {
            Response refused = checkAccess(request, lines(accessFile));
            if (refused != null) return refused;
        }

        int status = Files.isRegularFile(statusFile) ? Integer.parseInt(Files.readString(statusFile).trim()) : 200;
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = EMPTY;
        if (exists) {
            body = Files.readAllBytes(file);
            String type = contentType(file.getFileName().toString());
            headers.put("Content-Type", type);
            // Text files name this server as {{server}}, so the data works on any port.
            if (type.contains("charset")) {
                String text = new String(body, StandardCharsets.UTF_8);
                if (text.contains(SERVER_TOKEN)) body = text.replace(SERVER_TOKEN, baseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        } else if (!read) {
            body = "{}".getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", TYPES.get("json"));
        }
        if (read && exists && status == 200) {
            String etag = etag(body);
            headers.put("ETag", etag);
            if (matches(request.header("If-None-Match"), etag)) {
                status = 304;
                body = EMPTY;
            }
        }
        Path headersFile = sidecar(file, ".headers");
        if (Files.isRegularFile(headersFile)) {
            for (String line : lines(headersFile)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return new Response(status, headers, body);
    }

    /** The data file a request path names, or null when it leaves the data folder or names a sidecar. */
    private Path fileFor(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.endsWith("/") || Files.isDirectory(file)) file = file.resolve("index.json");
        if (!file.startsWith(root)) return null;
        String name = file.getFileName().toString();
        return SIDECARS.stream().anyMatch(name::endsWith) ? null : file;
    }

    private static Path sidecar(Path file, String suffix) {
        return file.resolveSibling(file.getFileName() + suffix);
    }

    /** Null when the request carries one of the accepted credentials, else the 401 or 403 to answer. */
    static Response checkAccess(RecordedRequest request, List<String> accepted) {
        List<String> authorizations = request.headers().getOrDefault("Authorization", List.of());
        Map<String, String> form = formFields(request);
        boolean offered = !authorizations.isEmpty();
        for (String credential : accepted) {
            if (credential.startsWith("form:")) {
                String[] field = credential.substring("form:".length()).split("=", 2);
                String value = form.get(field[0]);
                if (value == null) continue;
                offered = true;
                if (field.length == 2 && value.equals(field[1])) return null;
            } else if (authorizations.stream().anyMatch(given -> sameCredential(given, credential))) {
                return null;
            }
        }
        if (offered) return new Response(403, Map.of(), EMPTY);
        String challenge = accepted.stream()
                .filter(credential -> !credential.startsWith("form:"))
                .map(credential -> credential.split("\\s+")[0])
                .map(scheme -> scheme.equalsIgnoreCase("Basic") ? "Basic realm=\"content\"" : scheme)
                .distinct()
                .collect(Collectors.joining(", "));
        return new Response(401, challenge.isEmpty() ? Map.of() : Map.of("WWW-Authenticate", challenge), EMPTY);
    }

    /** "Scheme credentials" pairs match when the schemes match in any case and the credentials exactly. */
    private static boolean sameCredential(String given, String accepted) {
        String[] a = given.trim().split("\\s+", 2);
        String[] b = accepted.split("\\s+", 2);
        return a.length == 2 && b.length == 2 && a[0].equalsIgnoreCase(b[0]) && a[1].trim().equals(b[1].trim());
    }

    private static Map<String, String> formFields(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        String type = request.header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith(FORM_TYPE) || request.body().isEmpty()) return fields;
        for (String pair : request.body().split("&")) {
            String[] field = pair.split("=", 2);
            fields.putIfAbsent(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** The file's lines, trimmed, without blank lines and "#" comments. */
    static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .toList();
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(extension, "application/octet-stream");
    }

    private static String etag(byte[] body) {
        try {
            return '"' + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** If-None-Match holds "*" or the tag (weak comparison, as RFC 9110 asks for this header). */
    private static boolean matches(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) return false;
        for (String tag : ifNoneMatch.split(",")) {
            tag = tag.trim();
            if (tag.equals("*") || tag.equals(etag) || tag.equals("W/" + etag)) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        response.headers().forEach(exchange.getResponseHeaders()::set);
        int status = response.status();
        boolean head = exchange.getRequestMethod().equals("HEAD");
        boolean noBody = head || status == 204 || status == 304 || status < 200 || response.body().length == 0;
        // the JDK sends no Content-Length for HEAD: give the length the GET would have
        if (head && status != 304) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(response.body().length));
        }
        // sendResponseHeaders: -1 means no body; a length is sent as Content-Length
        exchange.sendResponseHeaders(status, noBody ? -1 : response.body().length);
        if (!noBody) exchange.getResponseBody().write(response.body());
    }

    /** Runs the server: --data DIR (default stubs/data, else data), --port N (default 0: any free port). */
    public static void main(String[] args) throws IOException {
        File data = new File("stubs/data").isDirectory() ? new File("stubs/data") : new File("data");
        int port = 0;
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) usage();
            switch (args[i]) {
                case "--data" -> data = new File(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> usage();
            }
        }
        ContentServer server = new ContentServer(data, port);
        server.start();
        System.out.println(server.baseUrl());
    }

    private static void usage() {
        System.err.println("usage: ContentServer [--data DIR] [--port N]");
        System.exit(2);
    }
}
