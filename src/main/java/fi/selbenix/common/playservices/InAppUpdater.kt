/*
 * Checks the Play store for a newer app version and starts an immediate or flexible update flow,
 * chosen from how many days the installed version has been stale and which update types Play
 * allows. checkForUpdates fetches the update info on the main thread. startUpdateIfAvailable then
 * picks the update type, and startUpdate launches the flow. When the user accepts a flexible
 * update, an install-state listener waits for the download and then shows an indefinite snackbar
 * whose action calls completeUpdate. After onDestroy, the isDestroyed flag stops new flows,
 * listeners and snackbars, and any registered listener is removed.
 */
package fi.selbenix.common.playservices

import android.app.Activity
import android.text.TextUtils
import android.view.View
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.appconfig.InAppUpdateConfig
import java.util.Date
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.hours

public class InAppUpdater internal constructor(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
) {
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Set whenever a flexible flow is launched; checkForUpdates returns early within 20 hours of
     * it, so a flexible prompt is not offered on every call.
     */
    private var lastFlexibleUpdateShown: Date? = null
    private var isDestroyed = false
    /**
     * Kept so onDestroy can unregister a listener that is still waiting; the listener removes
     * itself on a downloaded or final state, but this field is not cleared then.
     */
    private var installStateListener: InstallStateUpdatedListener? = null

    private fun monitorFlexibleUpdate() {
        if (isDestroyed) return
        // Stop listening once the update has been downloaded or has reached a final state
        val listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                // DOWNLOADED means the package is ready, so the user is offered the install
                // through the snackbar; the listener is unregistered just after, so this listener
                // shows the snackbar at most once.
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateCompletedNotification()
                }
                val status = state.installStatus()
                if (status == InstallStatus.INSTALLED ||
                    status == InstallStatus.FAILED ||
                    status == InstallStatus.CANCELED ||
                    status == InstallStatus.DOWNLOADED
                ) {
                    appUpdateManager.unregisterListener(this)
                }
            }
        }
        installStateListener = listener
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) return
        val view = this.snackbarView
        val title = activity.getString(R.string.ui_app_update_snackbar_title)
        val length = Snackbar.LENGTH_INDEFINITE

        val snackbar = Snackbar.make(view, title, length)
        // The snackbar's first child is cast to SnackbarContentLayout to reach its action button;
        // the cast throws if that child has another type.
        val textView = (snackbar.view as android.view.ViewGroup).getChildAt(0) as SnackbarContentLayout

        val actionLabel = activity.getString(R.string.ui_app_update_snackbar_button)
        val actionOnClicked = View.OnClickListener {
            appUpdateManager.completeUpdate()
        }
        textView.actionView.run {
            when {
                // With an empty label the action button is hidden and no action is set, leaving a
                // text-only snackbar that cannot call completeUpdate.
                TextUtils.isEmpty(actionLabel) -> {
                    visibility = View.GONE
                    setOnClickListener(null)
                    snackbar.setAction(null, null)
                }

                else -> {
                    snackbar.setAction(actionLabel) { actionOnClicked.onClick(it) }
                }
            }
        }

        textView.actionView.setTextColor(activity.resources.getColor(R.color.richieCommonAppUpdateButtonColor, null))

        snackbar.show()
    }

    private fun startUpdate(updateInfo: AppUpdateInfo, updateOptions: AppUpdateOptions) {
        if (isDestroyed) return
        if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
            // Recorded before the flow starts, so the 20-hour pause also applies when the user
            // declines the flexible prompt.
            lastFlexibleUpdateShown = Date()
        }
        val result = appUpdateManager.startUpdateFlow(
            updateInfo,
            activity,
            updateOptions,
        )
        result.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { resultCode: Int? ->
            if (updateOptions.appUpdateType() == AppUpdateType.IMMEDIATE && resultCode != null && resultCode == Activity.RESULT_CANCELED) {
                exitProcess(0)
            }
            when {
                // Only an accepted flexible flow needs monitoring. Any other result code,
                // including a cancelled flexible flow, is only logged.
                resultCode == Activity.RESULT_OK -> {
                    if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
                        monitorFlexibleUpdate()
                    }
                }

                else -> {
                    Log.warn { "Update failed with result: $resultCode" }
                }
            }
        }
    }

    private fun startUpdateIfAvailable(updateInfo: AppUpdateInfo) {
        when (updateInfo.updateAvailability()) {
            UpdateAvailability.UNKNOWN, UpdateAvailability.UPDATE_NOT_AVAILABLE -> { }
            // An update that is already in progress is resumed as an immediate flow.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                startUpdate(updateInfo, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                return
            }
            UpdateAvailability.UPDATE_AVAILABLE -> {
                // Choose the update type from how stale the installed version is and what Play allows
                val stalenessDays = updateInfo.clientVersionStalenessDays() ?: 0
                val shouldFlexible = stalenessDays >= config.flexibleUpdateThreshold
                val shouldImmediate = stalenessDays >= config.immediateUpdateThreshold
                val updateType = when {
                    shouldImmediate && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    shouldImmediate && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    shouldFlexible && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    else -> null
                }
                updateType?.let { startUpdate(updateInfo, AppUpdateOptions.defaultOptions(it)) }
            }
            else -> {
                Log.warn { "Unknown update availability: ${updateInfo.updateAvailability()}" }
            }
        }
    }

    public fun checkForUpdates() {
        val lastShown = lastFlexibleUpdateShown
        // The 20-hour window is 72,000,000 ms, checked before the enabled flag.
        if (lastShown != null && Date().time - lastShown.time < 20.hours.inWholeMilliseconds) return
        if (!config.isEnabled) return
        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { updateInfo: AppUpdateInfo ->
            startUpdateIfAvailable(updateInfo)
        }
    }

    public fun onDestroy() {
        isDestroyed = true
        // Unregistering is attempted even when the listener has already removed itself after a
        // downloaded or final state.
        installStateListener?.let { appUpdateManager.unregisterListener(it) }
        installStateListener = null
    }
}
