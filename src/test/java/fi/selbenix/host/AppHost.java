package fi.selbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start command: launches the manifest's launcher activity as Android would, follows the
 * activities the app starts, runs the steps of -Dstart.steps (";"-separated: tap:TEXT, tapid:ID, type:ID=TEXT, back,
 * wait, wait:SECONDS) and after each prints the screen's visible texts and writes a PNG screenshot to -Dstart.out.
 * Not a test (surefire does not pick it up by name); {@link Start} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review"},
        shadows = {PlayFakes.ShadowAppUpdateManagerFactory.class, PlayFakes.ShadowReviewManagerFactory.class})
public class AppHost {
    private final List<Activity> activities = new ArrayList<>();
    private int shot;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest has no launcher activity");
        System.out.println("[start] launcher activity: " + launch.getComponent().getClassName());
        installProviders(app);
        start(launch);
        settle(3);
        report("launch");
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            report(step);
        }
    }

    /** Android creates the manifest's content providers when the process starts; Robolectric only on first use. */
    public static void installProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(cls, intent).setup().get());
    }

    /** Runs the main looper for about the given seconds, so background work (network) can post back. */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("[start] intent outside the app: " + next);
                    continue;
                }
                if (!next.getComponent().getClassName().startsWith("fi.selbenix.")) {
                    // e.g. ProcessPhoenix: it would end this process to restart the app.
                    System.out.println("[start] not followed: " + next.getComponent().getClassName());
                    continue;
                }
                System.out.println("[start] started: " + next.getComponent().getClassName());
                start(next);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        throw new IllegalStateException("no activity is showing");
    }

    private void perform(String step) throws Exception {
        System.out.println("[start] step: " + step);
        View root = current().getWindow().getDecorView();
        if (step.startsWith("tap:")) {
            click(find(root, step.substring(4)));
        } else if (step.startsWith("tapid:")) {
            click(byId(step.substring(6)));
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            ((EditText) byId(parts[0])).setText(parts[1]);
        } else if (step.equals("back")) {
            Activity activity = current();
            if (activity instanceof ComponentActivity) {
                ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            settle(Double.parseDouble(step.substring(5)));
            return;
        } else if (!step.equals("wait")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle(1);
    }

    private View byId(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view with id " + name);
        return view;
    }

    private static View find(View view, String text) {
        if (!shown(view)) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        if (view == null) throw new IllegalArgumentException("nothing on screen to tap");
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    private static boolean shown(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void texts(View view, List<String> out) {
        if (!shown(view)) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private void report(String label) throws Exception {
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        List<String> out = new ArrayList<>();
        texts(root, out);
        System.out.println("[start] screen after '" + label + "' (" + activity.getClass().getName() + "):");
        for (String text : out) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("start.out", "target/start"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
    }
}
