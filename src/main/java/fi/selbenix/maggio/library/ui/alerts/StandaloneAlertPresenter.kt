package fi.selbenix.maggio.library.ui.alerts

import android.app.Activity
import fi.selbenix.booklibraryui.AlertPresenter
import fi.selbenix.maggio.library.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the alert the app config asks for (its "alert" object: title, buttons, nag type), on the
 * library screen. How often it shows follows the nag type (see AlertPresenter).
 */
class StandaloneAlertPresenter(
    private val activity: Activity,
    private val scope: CoroutineScope,
) {
    private var pending: Job? = null

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        // One check at a time: resumes in quick succession do not stack dialogs.
        if (pending?.isActive == true) return
        pending = scope.launch {
            // The config JSON is decoded off the main thread.
            val alert = withContext(Dispatchers.Default) { userProfile.appConfig?.booksConfig?.alert }
            if (alert != null && !activity.isFinishing) {
                AlertPresenter.presentAlert(activity, StandaloneAlertPresenter::class.java.name, alert)
            }
        }
    }
}
