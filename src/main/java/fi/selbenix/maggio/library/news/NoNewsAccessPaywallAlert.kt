/*
 * Builds and shows a cancelable alert saying news is unavailable. Its title and text come from the
 * paywall configuration where present, with localized defaults otherwise. A sign-in button is
 * added on request.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.foreignpolicy.android.R
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.model.NoNewsAccessPaywallConfiguration
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Shows an alert telling the user that news cannot be viewed, optionally with a sign-in button.
 */
fun showNoNewsAccessPaywallAlert(
    context: Context,
    localeContext: LocaleContext,
    configuration: NoNewsAccessPaywallConfiguration?,
    showSignIn: Boolean,
    callbacks: SignInCallbacks?
) {
    val builder = AlertDialog.Builder(context)

    // Title and message fall back independently, so a configuration with only a title still gets
    // the default message.
    val title = configuration?.title
        ?: localeContext.getString(R.string.ui_news_no_access_title)
    val message = configuration?.text
        ?: localeContext.getString(R.string.ui_news_no_access_message)

    builder.setTitle(title)
    builder.setMessage(message)
    builder.setCancelable(true)

    if (showSignIn) {
        val buttonTitle = localeContext.getString(R.string.ui_login_sign_in)

        // With null callbacks, the button only dismisses the dialog.
        builder.setNeutralButton(buttonTitle) { _, _ ->
            callbacks?.showLogin()
        }
    }

    // Any exception from creating or showing the dialog is logged and swallowed, so the caller
    // continues without an alert.
    try {
        builder.create().show()
    } catch (e: Exception) {
        Log.error(e)
    }
}
