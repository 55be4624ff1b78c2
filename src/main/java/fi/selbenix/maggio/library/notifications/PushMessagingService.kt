package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.foreignpolicy.android.R
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider

/**
 * The app's push messaging service: the push service hands it this install's token
 * ([ACTION_NEW_TOKEN], the token in [EXTRA_TOKEN]) and each message ([ACTION_RECEIVE], the message's
 * data as string extras). A new token goes to the notifications manager, which registers it with
 * the subscribed topics; a message whose data names an alert becomes a notification
 * ([NotificationAlertPresenter], on the app's notification channel).
 */
class PushMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
            ACTION_RECEIVE -> intent.extras?.let { extras ->
                onMessageReceived(extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap())
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    fun onNewToken(token: String) {
        Provider.static.notificationsManager.onPushTokenUpdated(token)
    }

    fun onMessageReceived(data: Map<String, String>) {
        if (NotificationAlertDescription.dataKeys.none { it in data }) {
            Log.debug("Push message without alert data: ${data.keys}")
            return
        }
        createNotificationChannel(this)
        NotificationAlertPresenter(this).handleNotification(data)
    }

    companion object {
        const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"

        /** The channel the alerts are posted on (Android 8 and later show a notification only on a created channel). */
        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val channel = NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }
}
