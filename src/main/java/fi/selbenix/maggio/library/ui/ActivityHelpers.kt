/*
 * Activity-level helpers for library screens: one shows an optional dialog when access to an item
 * is refused, and the other starts the sign-in screen for a result. Configuration resources decide
 * whether the dialog appears and which URI its OK button opens. The supplied locale context
 * supplies its texts, and the deployment type picks which login screen is launched.
 */
@file:JvmName("ActivityHelpers")

package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.foreignpolicy.android.R

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity

public const val KEY_KEEP_CURRENT_PAGE: String = "keep_current_page"

public fun onAccessNotAuthorized(
    activity: Activity,
    localeContext: LocaleContext
) {
    val resources = activity.resources

    // When this flag is false the function returns without showing anything.
    if (resources.getBoolean(R.bool.m_config_no_auth_dialog_enabled)) {
        // The close button has a null listener, so it only dismisses the dialog; OK opens the
        // configured URI with ACTION_VIEW, leaving the system to pick the app that handles it.
        AlertDialog.Builder(activity)
            .setTitle(localeContext.getString(R.string.ui_no_issue_auth_dialog_title))
            .setMessage(localeContext.getString(R.string.ui_no_issue_auth_dialog_message))
            .setNegativeButton(
                localeContext.getString(R.string.ui_no_issue_auth_dialog_close_button),
                null
            )
            .setPositiveButton(localeContext.getString(R.string.ui_no_issue_auth_dialog_ok_button)) { _, _ ->
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            resources.getString(R.string.m_config_no_auth_dialog_ok_uri)
                        )
                    )
                )
            }
            .show()
    }
}

/**
 * JvmOverloads lets Java callers pass only the activity, or the activity and data, with the rest
 * defaulting to null.
 */
@JvmOverloads
public fun startSignInForResult(
    activity: Activity,
    data: Uri? = null,
    extras: Bundle? = null
) {
    // Both branches use the same action, data URI and request code, so callers handle the result
    // the same way whichever login screen ran.
    val intent = if (LibraryDeployment.isPreview) {
        Intent(Intent.ACTION_VIEW, data, activity, AuthorLoginActivity::class.java)
    } else {
        Intent(Intent.ACTION_VIEW, data, activity, LoginActivity::class.java)
    }

    if (extras != null) {
        intent.putExtras(extras)
    }

    activity.startActivityForResult(intent, LoginActivity.REQUEST_SIGN_IN)
}
