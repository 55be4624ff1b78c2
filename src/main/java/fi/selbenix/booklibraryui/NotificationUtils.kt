/*
 * Makes sure the audiobook player's notification channel exists, creating it with low importance
 * when the lookup finds none. The channel ID comes from a string resource, and
 * audiobookPlayerNotificationChannelId exposes it so notifications are posted to the same channel
 * that configureNotificationChannel creates.
 */
package fi.selbenix.booklibraryui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import fi.selbenix.common.Log

object NotificationUtils {
    fun configureNotificationChannel(context: Context) {
        val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId: String = audiobookPlayerNotificationChannelId(context)
        // A failed lookup is logged and treated as a missing channel, so creation is still
        // attempted.
        val existingChannel: NotificationChannel? = try {
            notificationManager.getNotificationChannel(channelId)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        // An existing channel is left untouched and nothing is created.
        if (existingChannel != null) {
            return
        }

        val notificationChannel = NotificationChannel(
            channelId,
            context.getString(R.string.audiobooksNotificationChannel),
            NotificationManager.IMPORTANCE_LOW,
        )
        notificationManager.createNotificationChannel(notificationChannel)
        notificationManager.getNotificationChannel(channelId)
    }

    /**
     * Both creation and any caller posting notifications read the ID here, keeping them on one
     * channel.
     */
    fun audiobookPlayerNotificationChannelId(context: Context): String {
        return context.getString(R.string.audiobooks_notification_channel_id)
    }
}
