package fi.selbenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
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
import fi.selbenix.stubs.push.PushDelivery;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the start command: launches the manifest's launcher activity as Android would, follows the
 * activities the app starts, runs the steps of -Dstart.steps (";"-separated: tap:TEXT, tapid:ID, longtap:TEXT,
 * scroll:TEXT, type:ID=TEXT (a field's text or a rating bar's stars), submit:ID, link:URL (a link tapped outside the
 * app), webform:FIELD=VALUE&... (the shown web page's form sent), weblink:TEXT (a link of the shown web page tapped),
 * webcall:OBJECT.METHOD(ARG,...) (a page's call to the app), swipe:left|right (the shown pager dragged a page),
 * push:KEY=VALUE&... (a push message sent through the push stand-in), notification:TITLE (the posted notification
 * tapped), back, wait, wait:SECONDS) and after
 * each prints the screen's visible texts (those of a dialog on top too, and a new toast) and writes a PNG screenshot
 * to -Dstart.out.
 * Not a test (surefire does not pick it up by name); {@link Start} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review",
                "com.android.billingclient.api.BillingClient$Builder"},
        shadows = {PlayFakes.ShadowAppUpdateManagerFactory.class, PlayFakes.ShadowReviewManagerFactory.class,
                PlayFakes.ShadowBillingClientBuilder.class,
                AudioDevice.RealTimeAudioTrack.class})
public class AppHost {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Who started each activity for a result, and with which request code. */
    private final Map<ActivityController<? extends Activity>, ForResult> callers = new HashMap<>();

    private record ForResult(ActivityController<? extends Activity> caller, int requestCode) {}
    private int shot;
    private int toasts;
    private int notifications;
    private int logged;
    private boolean permissionShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("the manifest has no launcher activity");
        System.out.println("[start] launcher activity: " + launch.getComponent().getClassName());
        installProviders(app);
        AudioDevice.install();
        Connectivity.install();
        start(launch, -1);
        settle(3);
        // a slow first launch: until the app shows something (at most 20 s more)
        for (int i = 0; i < 40 && dialog() == null && shownTexts(current()).isEmpty(); i++) settle(0.5);
        // after the launch (paused from the start, the first screen's frames would not come)
        frameOnClock();
        report("launch");
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            report(step);
        }
    }

    /**
     * Android creates the manifest's content providers when the process starts; Robolectric only on first use. The
     * phone is online: its active network reaches the internet (Robolectric's reports no internet capability).
     */
    public static void installProviders(Application app) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities != null) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }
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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // a new task in place of the old one: its activities finish
            for (ActivityController<? extends Activity> controller : controllers) controller.get().finish();
        }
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
            StartedServices.follow();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // the same start as Robolectric records it with its request code (-1: not for a result)
                // (the starter may have finished already: then it asked for no result)
                ActivityController<? extends Activity> starter = top();
                ShadowActivity.IntentForResult forResult = starter != null ? shadowOf(starter.get()).getNextStartedActivityForResult() : null;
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
                // its first frames come on the clock: the new screen is laid out before it is reported
                end = Math.max(end, System.currentTimeMillis() + 500);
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
        } else if (step.startsWith("webtap:")) {
            tapWebButton(current().getWindow().getDecorView(), step.substring(7));
        } else if (step.startsWith("webform:")) {
            submitWebForm(current().getWindow().getDecorView(), step.substring(8));
        } else if (step.startsWith("webcall:")) {
            callFromPage(root, step.substring(8));
        } else if (step.startsWith("weblink:")) {
            tapWebLink(step.substring(8));
        } else if (step.startsWith("swipe:")) {
            swipe(root, step.substring(6));
        } else if (step.startsWith("push:")) {
            Map<String, String> message = new java.util.LinkedHashMap<>();
            for (String field : step.substring(5).split("&")) {
                String[] parts = field.split("=", 2);
                message.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            if (!PushDelivery.hasToken()) {
                // the push service gives the install its token first; the app registers it
                deliverToApp(PushDelivery.tokenIntent(RuntimeEnvironment.getApplication().getPackageName()));
                settle(1);
            }
            List<Intent> deliveries = push(message);
            System.out.println("[start] push message delivered to the app: " + !deliveries.isEmpty());
        } else if (step.startsWith("notification:")) {
            tapNotification(step.substring(13));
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
     * Sends a push message through the push stand-in (the server answers the tokens it reaches) and hands each delivery
     * to the app's messaging service; answers the deliveries.
     */
    public static List<Intent> push(Map<String, String> message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = app.getString(app.getResources().getIdentifier("m_distribution_service_endpoint", "string", app.getPackageName()));
        List<Intent> deliveries = PushDelivery.send(server, app.getPackageName(), message);
        for (Intent intent : deliveries) deliverToApp(intent);
        return deliveries;
    }

    /** As Android does for the push service: the app's service whose intent filter takes the intent is started with it. */
    public static void deliverToApp(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) throw new IllegalArgumentException("no service of the app takes " + intent.getAction());
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Taps the posted notification with the title: its content intent is sent, and an auto-cancel one goes away. */
    public static void tapNotification(String title) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (!title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE, ""))) continue;
            notification.contentIntent.send();
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancelAll();
            return;
        }
        throw new IllegalArgumentException("no notification titled " + title);
    }

    /**
     * Submits the form of the page the shown web view has loaded, with the given fields (FIELD=VALUE&...) and the
     * form's hidden ones, as the user would in the page (Robolectric's WebView loads no page itself). A redirect the
     * server answers is a navigation of the web view: its client may take it, else the web view loads it.
     */
    public static void submitWebForm(View root, String fields) throws Exception {
        WebView webView = webView(root);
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
        System.out.println("[start] form sent: HTTP " + post.getResponseCode() + (location != null ? " to " + location.split("\\?")[0] : ""));
        if (location == null) return;
        String target = location.startsWith("/") ? new URL(page, location).toString() : location;
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target)) webView.loadUrl(target);
    }

    /**
     * A call that the script of a page on screen makes to an object the app handed the page (OBJECT.METHOD(ARG,...),
     * as a tap in the page would; Robolectric's WebView runs no script): the object's JavaScript interface method, with
     * the arguments as the page passes them (text, numbers, true/false), on a thread of its own as the page's calls come.
     */
    private void callFromPage(View root, String call) throws Exception {
        Matcher parts = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)").matcher(call);
        if (!parts.matches()) throw new IllegalArgumentException("not OBJECT.METHOD(ARG,...): " + call);
        Object target = pageObject(root, parts.group(1));
        if (target == null) throw new IllegalArgumentException("no web page on screen has " + parts.group(1));
        String[] args = parts.group(3).isEmpty() ? new String[0] : parts.group(3).split(",", -1);
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(parts.group(2)) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String arg = args[i].trim();
                values[i] = type == boolean.class ? Boolean.parseBoolean(arg) : type == int.class ? Integer.parseInt(arg)
                        : type == double.class ? Double.parseDouble(arg) : arg;
            }
            Object[] result = new Object[1];
            Thread thread = new Thread(() -> {
                try {
                    result[0] = method.invoke(target, values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, "JavaBridge");
            thread.start();
            thread.join();
            if (result[0] != null) System.out.println("[start] page call answered: " + result[0]);
            return;
        }
        throw new IllegalArgumentException(parts.group(1) + " has no " + parts.group(2) + " taking " + args.length);
    }

    /** The object named name that the app handed a web page on screen (the newest such page first). */
    public static Object pageObject(View view, String name) {
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Object found = pageObject(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return view instanceof WebView ? shadowOf((WebView) view).getJavascriptInterface(name) : null;
    }

    /**
     * Taps the link showing the text in the web page on screen, as the user would in the page (Robolectric's WebView
     * renders nothing): the page's link is read from what the web view loaded and the navigation goes to the web
     * view's client; a link the client does not take is loaded by the web view.
     */
    private void tapWebLink(String text) throws Exception {
        WebView webView = shownWebView(current().getWindow().getDecorView());
        if (webView == null) throw new IllegalArgumentException("no web view on screen");
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) throw new IllegalArgumentException("no link " + text + " on " + page);
        Uri target = Uri.parse(link.group(1).contains(":") ? link.group(1) : new URL(page, link.group(1)).toString());
        System.out.println("[start] web link: " + target);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return target; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request)) webView.loadUrl(target.toString());
    }

    /** The web view on screen (not one of a pager's pages beside it), if any. */
    private static WebView shownWebView(View root) {
        List<WebView> shown = new ArrayList<>();
        collectWebViews(root, shown);
        for (WebView webView : shown) if (webView.getGlobalVisibleRect(new Rect())) return webView;
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** The topmost web view on screen (a page laid over another comes after it), if any. */
    private static WebView topWebView(View root) {
        List<WebView> shown = new ArrayList<>();
        collectWebViews(root, shown);
        WebView top = null;
        for (WebView webView : shown) if (webView.getGlobalVisibleRect(new Rect())) top = webView;
        return top != null || shown.isEmpty() ? top : shown.get(shown.size() - 1);
    }

    private static void collectWebViews(View view, List<WebView> out) {
        if (!view.isShown()) return;
        if (view instanceof WebView) out.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectWebViews(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A finger drag of a page's width across the pager on screen: left shows the next page, right the previous. */
    private static void swipe(View root, String direction) {
        ViewPager2 pager = pager(root);
        if (pager == null) throw new IllegalArgumentException("no pager on screen");
        int width = pager.getWidth();
        pager.beginFakeDrag();
        for (int i = 1; i <= 10; i++) pager.fakeDragBy((direction.equals("left") ? -width : width) / 10f);
        pager.endFakeDrag();
    }

    private static ViewPager2 pager(View view) {
        if (!view.isShown()) return null;
        if (view instanceof ViewPager2) return (ViewPager2) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager2 found = pager(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    /** The HTML of the page the web view has loaded (a file of the app or the server's page). */
    private static String pageHtml(WebView webView) throws Exception {
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text a web page shows: its body without tags and scripts. */
    public static String pageText(WebView webView) throws Exception {
        String html = pageHtml(webView).replaceAll("(?s)<script.*?</script>", "").replaceAll("(?s)<head>.*?</head>", "");
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * A tap on the button of the shown web page that shows text: its onclick calls the app's JavaScript interface
     * (NAME.method() or NAME.method('argument')), as the page's script would (Robolectric's WebView runs no script).
     */
    public static void tapWebButton(View root, String text) throws Exception {
        WebView webView = topWebView(root);
        if (webView == null) throw new IllegalArgumentException("no web view on screen");
        Matcher button = Pattern.compile("<button onclick=\"(\\w+)\\.(\\w+)\\(('([^']*)')?\\)\">" + Pattern.quote(text) + "</button>")
                .matcher(pageHtml(webView));
        if (!button.find()) throw new IllegalArgumentException("no button " + text + " on the page");
        Object bridge = shadowOf(webView).getJavascriptInterface(button.group(1));
        if (bridge == null) throw new IllegalArgumentException("the app gave the page no " + button.group(1));
        Object[] arguments = button.group(4) == null ? new Object[0] : new Object[] {button.group(4)};
        for (java.lang.reflect.Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(button.group(2)) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                method.invoke(bridge, arguments);
                return;
            }
        }
        throw new IllegalArgumentException("the page's " + button.group(1) + " has no " + button.group(2));
    }

    public static WebView webView(View view) {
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
        // the shown one first: a page behind the shown one (e.g. the news page under an article) may hold the same id
        View view = id == 0 ? null : shownById(root(), id);
        if (view == null && id != 0) view = root().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view with id " + name);
        return view;
    }

    private static View shownById(View view, int id) {
        if (!shown(view)) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownById(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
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

    private static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private void report(String label) throws Exception {
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        List<String> out = shownTexts(activity);
        System.out.println("[start] screen after '" + label + "' (" + activity.getClass().getName() + "):");
        for (String text : out) System.out.println("  " + text);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = notifications; i < posted.size(); i++) {
            Notification notification = posted.get(i);
            System.out.println("[start] notification (channel " + notification.getChannelId() + "): "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        String permission = shadowOf(activity).getLastRequestedPermission() == null ? null
                : String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (permission != null && !permissionShown) {
            permissionShown = true;
            System.out.println("[start] permission asked: " + permission);
        }
        WebView webView = topWebView(root);
        if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
            System.out.println("[start] web page: " + pageText(webView));
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null) System.out.println("[start] the app's last call to the page: " + script);
        }
        List<ShadowLog.LogItem> log = ShadowLog.getLogs();
        for (int i = logged; i < log.size(); i++) {
            ShadowLog.LogItem item = log.get(i);
            if (item.type >= android.util.Log.INFO) System.out.println("[start] app log: " + item.tag + ": " + item.msg.split("\n")[0]);
        }
        logged = log.size();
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
