/*
 * Opens a URL in a Custom Tab styled with the app's toolbar colours and showing the page title,
 * falling back to CommonIntentLauncher.openUrl with the same URL when starting the tab throws.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    fun openWebView(activity: Activity, url: URL) {
        val tabIntentBuilder = CustomTabsIntent.Builder()
        // ORing in 0xff000000 forces full alpha, so a translucent colour such as 0x80336699
        // becomes 0xff336699.
        val color = activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor) or 0xff000000.toInt()
        tabIntentBuilder.setToolbarColor(color)
        tabIntentBuilder.setSecondaryToolbarColor(
            activity.resources
                .getColor(R.color.richieCommonCustomTabSecondaryToolbarColor)
        )
        tabIntentBuilder.setTitleVisibility(CustomTabsIntent.SHOW_PAGE_TITLE)
        val launchIntent = tabIntentBuilder.build()
        // The java.net.URL goes through its string form because the intent takes an android Uri.
        val uri: Uri = Uri.parse(url.toString())
        try {
            launchIntent.intent.data = uri
            activity.startActivity(
                launchIntent.intent,
                launchIntent.startAnimationBundle
            )
        } catch (error: Exception) {
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
