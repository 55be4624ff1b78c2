package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.host.AppHost
import fi.selbenix.host.AudioDevice
import fi.selbenix.host.PlayFakes
import fi.selbenix.host.Connectivity
import fi.selbenix.host.StartedServices
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.stubs.server.ContentServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (the manifest's LibraryApplication, then the launcher activity)
 * against the stand-in content server on the port the app's endpoint names, serving a copy of
 * stubs/data; follows the activities the app opens.
 */
class AppStart {
    val app: Application = RuntimeEnvironment.getApplication()
    val data: File = Files.createTempDirectory("app-data").toFile().also { File("../stubs/data").copyRecursively(it) }
    private val port = URL(app.getString(R.string.m_distribution_service_endpoint)).port
    var server: ContentServer? = null
    val activities = mutableListOf<Activity>()
    val controllers = mutableListOf<ActivityController<out Activity>>()

    /** Started intents for activities outside the app's own code (e.g. the process restarter), not followed. */
    val otherIntents = mutableListOf<Intent>()

    /** The activity that started each one for a result, and the request code. */
    private val callers = mutableMapOf<Activity, Pair<Activity, Int>>()

    fun startServer() {
        System.setProperty(PlayFakes.BILLING_CATALOGUE, File(data, "billing/products.json").path)
        server = ContentServer(data, port).apply { start() }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    fun launch(): Activity {
        AppHost.installProviders(app)
        AudioDevice.install()
        Connectivity.install()
        return follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Runs the main looper (and follows started activities) until [done] or [seconds] of real time pass. */
    fun runUntil(seconds: Double = 20.0, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            // The fake clock moves on too, so delayed work (the launch retry) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            StartedServices.follow()
            while (true) {
                val next: Intent = shadowOf(app).nextStartedActivity ?: break
                val caller = activities.lastOrNull { !it.isFinishing }
                val forResult = activities.lastOrNull()?.let { shadowOf(it).nextStartedActivityForResult }
                val name = next.component?.className ?: run { otherIntents.add(next); null } ?: continue
                if (!name.startsWith("fi.selbenix.")) {
                    otherIntents.add(next)
                    continue
                }
                val started = follow(next)
                if (caller != null && forResult?.intent === next && forResult.requestCode != -1) callers[started] = caller to forResult.requestCode
            }
            deliverResults()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A finished activity's result goes to the one that started it for a result, as Android does. */
    private fun deliverResults() {
        for ((activity, caller) in callers.filterKeys { it.isFinishing }) {
            callers.remove(activity)
            shadowOf(caller.first).callOnActivityResult(caller.second, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
    }

    /** A link tapped outside the app: the app's activity whose intent filter takes the VIEW intent starts with it. */
    fun link(url: String): Activity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, 0) ?: throw AssertionError("no activity takes $url")
        return follow(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name))
    }

    private fun follow(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // A new task in place of the old one (e.g. from a notification): its activities finish.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            controllers.filter { !it.get().isDestroyed }.forEach { it.get().finish(); it.pause().stop().destroy() }
        }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        return controller.get().also { activities.add(it) }
    }

    inline fun <reified T : Activity> await(): T {
        assertTrue("${T::class.java.simpleName} did not open", runUntil { activities.any { it is T && !it.isFinishing } })
        return activities.last { it is T } as T
    }

    fun viewWithText(activity: Activity, text: String): View =
        find(activity.window.decorView) { it is TextView && it.text.toString() == text } ?: throw AssertionError("no view shows $text")

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** What a tap reaches: the dialog on top, else the newest activity's window. */
    fun screen(): View = AppHost.dialog()?.window?.decorView ?: activities.last { !it.isFinishing }.window.decorView

    /** Scrolls the screen's lists to the view showing [text] and taps it, as a user would. */
    fun tap(text: String) {
        assertTrue("no view shows $text", runUntil { AppHost.find(screen(), text) != null || run { AppHost.scrollToward(screen(), text); false } })
        AppHost.click(AppHost.find(screen(), text))
    }

    /** Waits until a view of the screen (on it or scrolled off) shows [text]. */
    fun shows(text: String): Boolean = runUntil { AppHost.findAny(screen(), text) != null }

    fun texts(activity: Activity): List<String> = mutableListOf<String>().also { collect(activity.window.decorView, it) }

    private fun collect(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
}
