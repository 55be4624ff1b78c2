/*
 * Shows a configured alert dialog no more often than its nag type allows, keeping each alert's
 * last showing time in the named SharedPreferences under a key built from its identifier.
 * presentAlert either shows the dialog or runs the optional continuation at once. The dialog's
 * item taps and cancel either exit the process for ALWAYS_QUIT or run the continuation.
 */
package fi.selbenix.booklibraryui

import android.app.AlertDialog
import android.content.Context
import androidx.core.content.edit
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date

object AlertPresenter {
    private fun showAlert(context: Context, description: AlertDescription, function: (() -> Unit)?) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(description.title)
        // A tapped item first opens its action URL, if it has one, before the nag type decides
        // what happens next.
        alertBuilder.setItems(description.buttons.map { it.title }.toTypedArray()) { _, i ->
            description.buttons[i].actionUrl?.let { url ->
                CommonIntentLauncher.openUrl(url.toString(), context)
            }
            when (description.nagType) {
                AlertDescription.NagType.ALWAYS_QUIT -> System.exit(0)
                else -> function?.invoke()
            }
        }
        alertBuilder.setOnCancelListener {
            when (description.nagType) {
                AlertDescription.NagType.ALWAYS_QUIT -> System.exit(0)
                else -> function?.invoke()
            }
        }
        alertBuilder.create().show()
    }

    fun presentAlert(
        context: Context,
        preferencesName: String,
        description: AlertDescription?,
        function: (() -> Unit)? = null
    ) {
        val sp = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        if (description != null) {
            val versionCode = AndroidVersionUtils.packageInfo(context).versionCode
            val maxVersion = description.maxVersion

            val nagKey = "lastshown ${description.identifier}"
            val lastNag = sp.getLong(nagKey, 0)
            val now = Date().time

            // ALWAYS shows again only if more than 300000 ms have passed since the stored time;
            // shown at 1000000 and checked at 1200000, the gap of 200000 is too small.
            val nagAlways =
                description.nagType == AlertDescription.NagType.ALWAYS && now - lastNag > 300000
            // A stored 0 means no showing was recorded, so ONCE shows only the first time.
            val nagOnce = description.nagType == AlertDescription.NagType.ONCE && lastNag == 0L
            val quit = description.nagType == AlertDescription.NagType.ALWAYS_QUIT

            // A set maxVersion below the installed versionCode skips the alert, including
            // ALWAYS_QUIT ones.
            if (maxVersion != null && versionCode > maxVersion) {
                function?.invoke()
            } else if (nagAlways || nagOnce || quit) {
                // The continuation is not run here; showAlert runs it when the dialog is answered
                // or cancelled.
                showAlert(context, description, function)
                sp.edit {
                    putLong(nagKey, now)
                }
            } else {
                function?.invoke()
            }
        } else {
            Log.debug {
                "No alert to present."
            }
            function?.invoke()
        }
    }
}
