package fi.selbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start command: launches the manifest's launcher activity as Android would, follows the
 * activities the app starts, runs the steps of -Dstart.steps (";"-separated: tap:TEXT, tapid:ID, longtap:TEXT,
 * scroll:TEXT, type:ID=TEXT (a field's text or a rating bar's stars), submit:ID, back, wait, wait:SECONDS) and after
 * each prints the screen's visible texts (those of a dialog on top too, and a new toast) and writes a PNG screenshot
 * to -Dstart.out.
 * Not a test (surefire does not pick it up by name); {@link Start} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review"},
        shadows = {PlayFakes.ShadowAppUpdateManagerFactory.class, PlayFakes.ShadowReviewManagerFactory.class,
                AudioDevice.RealTimeAudioTrack.class})
public class AppHost {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private int shot;
    private int toasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest has no launcher activity");
        System.out.println("[start] launcher activity: " + launch.getComponent().getClassName());
        installProviders(app);
        AudioDevice.install();
        frameOnClock();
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

    /**
     * Screen frames come when the device clock reaches them, as on a device. (Robolectric's default moves the clock on to
     * each frame it is asked for, so a running animation, e.g. the player's seek bar, would move the clock to its end.)
     */
    public static void frameOnClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the activity on top of the shown one, which is paused before and stopped after, as Android does. */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        controllers.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) below.stop();
    }

    /** The newest activity that is not destroyed. */
    private ActivityController<? extends Activity> top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) return controllers.get(i);
        }
        return null;
    }

    /** Finished activities go; when the shown one went, the one under it comes back (restarted and resumed). */
    private void removeFinished() {
        ActivityController<? extends Activity> shown = top();
        boolean shownFinished = false;
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (!activity.isFinishing() || activity.isDestroyed()) continue;
            if (controller == shown) {
                controller.pause().stop();
                shownFinished = true;
            }
            controller.destroy();
        }
        ActivityController<? extends Activity> under = top();
        if (shownFinished && under != null) under.restart().resume();
    }

    /** Runs the main looper for about the given seconds, so background work (network) can post back. */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            removeFinished();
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
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        throw new IllegalStateException("no activity is showing");
    }

    private void perform(String step) throws Exception {
        System.out.println("[start] step: " + step);
        Dialog dialog = dialog();
        View root = root();
        if (step.startsWith("tap:")) {
            click(find(root, step.substring(4)));
        } else if (step.startsWith("longtap:")) {
            View target = find(root, step.substring(8));
            while (target != null && !target.isLongClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (target == null) throw new IllegalArgumentException("nothing on screen to tap");
            target.performLongClick();
        } else if (step.startsWith("scroll:")) {
            scrollTo(root, step.substring(7));
        } else if (step.startsWith("tapid:")) {
            click(byId(step.substring(6)));
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            View field = byId(parts[0]);
            if (field instanceof RatingBar) {
                ((RatingBar) field).setRating(Float.parseFloat(parts[1]));
            } else {
                ((EditText) field).setText(parts[1]);
            }
        } else if (step.startsWith("submit:")) {
            // the keyboard's action key (search, done, ...) of the field
            TextView field = (TextView) byId(step.substring(7));
            field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        } else if (step.equals("back") && dialog != null) {
            dialog.cancel();
        } else if (step.equals("back")) {
            // the back key: without android:enableOnBackInvokedCallback Android calls the activity's onBackPressed
            current().onBackPressed();
        } else if (step.startsWith("wait:")) {
            settle(Double.parseDouble(step.substring(5)));
            return;
        } else if (!step.equals("wait")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle(1);
    }

    /** The dialog showing on top of the activity, if any. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Scrolls the screen's scrollable views (lists make their items as they scroll in) until a view shows text. */
    private void scrollTo(View root, String text) throws Exception {
        for (int i = 0; i < 40 && find(root, text) == null && scrollToward(root, text); i++) settle(0.2);
        if (find(root, text) == null) throw new IllegalArgumentException("no view shows " + text);
    }

    /** One scroll toward a view showing text: onto the screen if it exists, else the lists on; false if none moved. */
    public static boolean scrollToward(View root, String text) {
        View view = findAny(root, text);
        if (view == null) return scrollOn(root);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return true;
    }

    /** A view showing text, on the screen or scrolled off it (e.g. below the fold of a details screen). */
    public static View findAny(View view, String text) {
        return search(view, text, false);
    }

    /** Scrolls each shown scrollable view on by half its size; false when none could scroll. */
    private static boolean scrollOn(View view) {
        if (!shown(view)) return false;
        boolean scrolled = false;
        if (view.canScrollVertically(1)) {
            view.scrollBy(0, view.getHeight() / 2);
            scrolled = true;
        } else if (view.canScrollHorizontally(1)) {
            view.scrollBy(view.getWidth() / 2, 0);
            scrolled = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scrolled |= scrollOn(group.getChildAt(i));
        }
        return scrolled;
    }

    /** What a step reaches: the dialog on top, else the activity's window. */
    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private View byId(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : root().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view with id " + name);
        return view;
    }

    /** A view on the screen showing text or with it as content description. */
    public static View find(View view, String text) {
        return search(view, text, true);
    }

    private static View search(View view, String text, boolean onScreen) {
        if (onScreen ? !shown(view) : view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (onScreen && text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), text, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(View view) {
        if (view == null) throw new IllegalArgumentException("nothing on screen to tap");
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                // a list item (e.g. a dialog's choices): the list tells its listener
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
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
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            List<String> shown = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), shown);
            System.out.println("[start] dialog on top:");
            for (String text : shown) System.out.println("  " + text);
        }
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
