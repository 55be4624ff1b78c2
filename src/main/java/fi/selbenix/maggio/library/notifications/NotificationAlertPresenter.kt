/*
 * Builds and posts a system notification from push data. The payload is parsed by
 * NotificationAlertDescription.create and dropped if unparseable; otherwise it is shown on the
 * default channel, with its body as expanded text. Tapping it starts LaunchActivity in a fresh
 * task, carrying the item id and browser URL as extras under the companion keys.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.foreignpolicy.android.R

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * Consumes and presents notification alerts sent via push notifications.
 */
class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {

    override fun handleNotification(data: Map<String, String>) {
        // A null result means neither title nor body was present, so nothing is shown.
        val notification = NotificationAlertDescription.create(data) ?: return

        val builder = NotificationCompat
                .Builder(context, context.getString(R.string.default_notification_channel_id))
        builder.setSmallIcon(R.drawable.issue_download_notification_small_icon)
        builder.setContentTitle(notification.title)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // Body-less alerts show only the title, with no expanded style.
        notification.body?.let {
            builder.setContentText(notification.body)
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(notification.body)
            builder.setStyle(bigTextStyle)
        }
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val notificationIntent = Intent(context, LaunchActivity::class.java)
        // CLEAR_TASK combined with NEW_TASK clears any existing task, so the launch screen starts
        // from a clean back stack.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notification.publisherItemId?.let { notificationIntent.putExtra(KEY_PUBLISHER_ITEM_ID, it) }
        notification.externalBrowserUrl?.let { notificationIntent.putExtra(KEY_EXTERNAL_BROWSER_URL, it) }
        // A time-based request code keeps each PendingIntent distinct, so a new alert's extras are
        // not lost to an earlier matching intent. Truncating to Int may wrap, but the code only
        // needs to differ between alerts.
        val requestCode = System.currentTimeMillis().toInt()

        builder.setContentIntent(PendingIntent.getActivity(context, requestCode, notificationIntent, AndroidVersionUtils.immutableFlag()))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notification.notificationIdentifier, builder.build())
    }

    companion object {
        // Keys for extras passed to LaunchActivity.
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }
}
