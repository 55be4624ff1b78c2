package fi.selbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start command: launches the manifest's launcher activity as Android would, follows the
 * activities the app starts, runs the steps of -Dstart.steps (";"-separated: tap:TEXT, tapid:ID, longtap:TEXT,
 * scroll:TEXT, type:ID=TEXT (a field's text or a rating bar's stars), submit:ID, link:URL (a link tapped outside the
 * app), webform:FIELD=VALUE&... (the shown web page's form sent), back, wait, wait:SECONDS) and after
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
    /** Who started each activity for a result, and with which request code. */
    private final Map<ActivityController<? extends Activity>, ForResult> callers = new HashMap<>();

    private record ForResult(ActivityController<? extends Activity> caller, int requestCode) {}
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
        start(launch, -1);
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

    /**
     * Starts the activity on top of the shown one, which is paused before and stopped after, as Android does; with a
     * request code (not -1) the shown one gets the new one's result when it finishes.
     */
    private void start(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(started);
        if (below != null && requestCode != -1) callers.put(started, new ForResult(below, requestCode));
        if (below != null) below.stop();
    }

    /** The newest activity that is not destroyed. */
    private ActivityController<? extends Activity> top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) return controllers.get(i);
        }
        return null;
    }

    /**
     * Finished activities go, their results (of a start for a result) to the activity that asked; when the shown one
     * went, the one under it comes back (restarted, given the result, resumed).
     */
    private void removeFinished() {
        ActivityController<? extends Activity> shown = top();
        boolean shownFinished = false;
        List<Runnable> results = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (!activity.isFinishing() || activity.isDestroyed()) continue;
            if (controller == shown) {
                controller.pause().stop();
                shownFinished = true;
            }
            ForResult forResult = callers.remove(controller);
            if (forResult != null && !forResult.caller().get().isDestroyed()) {
                int code = shadowOf(activity).getResultCode();
                Intent data = shadowOf(activity).getResultIntent();
                results.add(() -> shadowOf(forResult.caller().get()).callOnActivityResult(forResult.requestCode(), code, data));
            }
            controller.destroy();
        }
        ActivityController<? extends Activity> under = top();
        if (shownFinished && under != null) under.restart();
        results.forEach(Runnable::run);
        if (shownFinished && under != null) under.resume();
    }

    /** Runs the main looper for about the given seconds, so background work (network) can post back. */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            removeFinished();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // the same start as Robolectric records it with its request code (-1: not for a result)
                // the starting activity may have finished (and gone) in the same turn, as the launch activity does
                ActivityController<? extends Activity> caller = top();
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller.get()).getNextStartedActivityForResult();
                int requestCode = forResult != null && forResult.intent == next ? forResult.requestCode : -1;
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
                start(next, requestCode);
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
        } else if (step.startsWith("link:")) {
            link(step.substring(5));
        } else if (step.startsWith("webform:")) {
            submitWebForm(step.substring(8));
        } else if (step.startsWith("wait:")) {
            settle(Double.parseDouble(step.substring(5)));
            return;
        } else if (!step.equals("wait")) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle(1);
    }

    /**
     * A link tapped outside the app (e.g. in a mail): as Android does, the app's activity whose intent filter takes the
     * VIEW intent is started with it.
     */
    private void link(String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalArgumentException("no activity of the app takes " + url);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        System.out.println("[start] link to: " + info.activityInfo.name);
        start(intent, -1);
    }

    /**
     * Submits the form of the page the shown web view has loaded, with the given fields (FIELD=VALUE&...) and the
     * form's hidden ones, as the user would in the page (Robolectric's WebView loads no page itself). A redirect the
     * server answers is a navigation of the web view: its client may take it, else the web view loads it.
     */
    private void submitWebForm(String fields) throws Exception {
        WebView webView = webView(current().getWindow().getDecorView());
        if (webView == null) throw new IllegalArgumentException("no web view on screen");
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(html);
        if (!form.find()) throw new IllegalArgumentException("no form on " + page);
        StringBuilder body = new StringBuilder(fields);
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            String value = hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&");
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String location = post.getHeaderField("Location");
        System.out.println("[start] form sent: HTTP " + post.getResponseCode() + (location != null ? " to " + location : ""));
        if (location == null) return;
        String target = location.startsWith("/") ? new URL(page, location).toString() : location;
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target)) webView.loadUrl(target);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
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
        return search(view, text, false, false);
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

    /**
     * A view on the screen showing text or with it as content description; one a tap reaches (e.g. a button) before
     * one it does not (e.g. the same text as the action bar's title).
     */
    public static View find(View view, String text) {
        View tappable = search(view, text, true, true);
        return tappable != null ? tappable : search(view, text, true, false);
    }

    private static View search(View view, String text, boolean onScreen, boolean tappable) {
        if (onScreen ? !shown(view) : view.getVisibility() != View.VISIBLE) return null;
        boolean shows = view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || onScreen && text.contentEquals(String.valueOf(view.getContentDescription()));
        if (shows && (!tappable || tappable(view))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), text, onScreen, tappable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a tap on the view reaches a listener: it or a parent is clickable, or it is in a list. */
    private static boolean tappable(View view) {
        for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.isClickable() || target.getParent() instanceof AdapterView) return true;
        }
        return false;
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
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // as drawn: a password field shows dots
            if (text != null && textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = textView.getTransformationMethod().getTransformation(text, textView);
            }
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                // an empty field shows its hint
                out.add(textView.getHint().toString());
            }
            // a field's error shows in a popup beside it
            if (textView.getError() != null) out.add(textView.getError().toString());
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
