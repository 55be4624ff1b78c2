package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.util.ForegroundToastPoster

/**
 * Push notifications of the app: the notification permission, the topics the user subscribes to
 * (those the config marks auto-enabled until the user chooses) and the device's registration with
 * the push service, sent again whenever the token or the topics change.
 */
class NotificationsManager(
    private val application: Application,
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val notificationConfigProvider: PushNotificationConfigProvider,
    private val foregroundToastPoster: ForegroundToastPoster,
    private val notificationRequestHandler: NotificationRequestHandler,
    private val appInstallIdentifier: AppInstallIdentifier,
) {
    /** Whether the user lets the app show notifications. */
    val areNotificationsEnabled: Boolean
        get() = NotificationManagerCompat.from(application).areNotificationsEnabled()

    /** The topic ids subscribed to: the user's choice, or the config's auto-enabled topics. */
    val subscribedTopicIds: Set<String>
        get() = preferences.getStringSet(KEY_TOPICS, null)
            ?: notificationConfigProvider.configuration?.topics.orEmpty().filter { it.autoEnable }.map { it.id }.toSet()

    fun setTopicSubscribed(topicId: String, subscribed: Boolean) {
        val topics = subscribedTopicIds.toMutableSet()
        if (subscribed) topics.add(topicId) else topics.remove(topicId)
        preferences.edit().putStringSet(KEY_TOPICS, topics).apply()
        registerIfPossible()
    }

    /** The push service gave this device a (new) token. */
    fun onPushTokenUpdated(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
        registerIfPossible()
    }

    private fun registerIfPossible() {
        val token = preferences.getString(KEY_TOKEN, null) ?: return
        notificationRequestHandler.register(
            NotificationRequestHandler.Registration(token, appInstallIdentifier.identifier, subscribedTopicIds)
        )
    }

    /** Asks for the notification permission (Android 13 and later) unless it is granted. */
    fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
    }

    /** Asks for the permission on launch when the config wants that and the user was not asked yet. */
    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        val configuration = userProfile.pushNotificationsConfiguration ?: return
        if (!configuration.requestPermissionOnLaunch || preferences.getBoolean(KEY_ASKED, false)) return
        preferences.edit().putBoolean(KEY_ASKED, true).apply()
        requestNotificationPermission(activity)
    }

    private companion object {
        const val KEY_TOPICS = "fi.selbenix.maggio.library.notifications.TOPICS"
        // where the analytics read the token (LibraryEventLoggersCreator)
        const val KEY_TOKEN = "push_instance_token"
        const val KEY_ASKED = "fi.selbenix.maggio.library.notifications.PERMISSION_ASKED"
        const val PERMISSION_REQUEST_CODE = 4711
    }
}
