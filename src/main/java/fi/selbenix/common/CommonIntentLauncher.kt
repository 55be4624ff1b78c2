package fi.selbenix.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens URLs with other apps. */
object CommonIntentLauncher {
    /** Opens [url] with whatever app handles it (a browser, or an app for its link). */
    @JvmStatic
    fun openUrl(url: String, context: Context) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens [url] in a web browser, even when an app claims the link. */
    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE)
        context.packageManager.resolveActivity(browser, 0)?.activityInfo?.packageName
            ?.takeIf { it != "android" }
            ?.let { intent.setPackage(it) }
        start(context, intent)
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app to open ${intent.data}", e)
        }
    }
}
