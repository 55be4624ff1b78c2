package fi.selbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the services the app starts (Robolectric only records a start): as Android does, the app's
 * service is created on its first start and gets each start's intent in onStartCommand; one that stopped itself is
 * destroyed. The start and the tests call {@link #follow} as they run the main looper.
 */
public final class StartedServices {
    private StartedServices() {}

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static int startId;

    /** Destroys the services that stopped themselves, then delivers the starts recorded since the last call. */
    public static void follow() throws Exception {
        RUNNING.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) continue;
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                RUNNING.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** The running service of the class, or null. */
    public static <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> controller = RUNNING.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }
}
