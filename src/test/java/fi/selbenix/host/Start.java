package fi.selbenix.host;

import fi.selbenix.stubs.server.ContentServer;
import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry point (profile "start"): the stand-in content server on a loopback port, then the app
 * under Robolectric from the manifest's launcher activity ({@link AppHost}). Arguments: --data DIR --port N.
 */
public final class Start {
    private Start() {}

    /** The name of an analytics event in the events the app posts. */
    private static final Pattern EVENT_NAME = Pattern.compile("\"name\":\"([^\"]*)\"");

    /** The names of the analytics events in a body the app posted, in order. */
    public static List<String> eventNames(String body) {
        return EVENT_NAME.matcher(body).results().map(m -> m.group(1)).collect(Collectors.toList());
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stubs/data");
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) data = new File(args[i + 1]);
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        ContentServer server = new ContentServer(data, port);
        System.setProperty(PlayFakes.BILLING_CATALOGUE, new File(data, "billing/products.json").getAbsolutePath());
        server.start();
        System.out.println("[start] content server " + server.baseUrl() + " serving " + data.getAbsolutePath());
        Result result;
        try {
            result = JUnitCore.runClasses(AppHost.class);
        } finally {
            server.recorded().forEach(r -> System.out.println("[start] server got: " + r.method() + " " + r.path()
                    + (r.path().equals("/analytics/events") ? " (" + String.join(", ", eventNames(r.body())) + ")" : "")));
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println("[start] failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
