/*
 * Registers the low-importance audiobook notification channel, taking its id and its user-visible
 * name from string resources.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import fi.selbenix.booklibraryui.R

object NotificationUtils {
    fun configureNotificationChannel(context: Context) {
        val notificationChannel = NotificationChannel(
            notificationChannelId(context),
            context.getString(R.string.audiobooksNotificationChannel),
            NotificationManager.IMPORTANCE_LOW
        )

        // Calling this again with the same id updates the existing channel instead of adding a
        // second one.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Public, so code that posts notifications can use the same id the channel was created with.
     */
    fun notificationChannelId(context: Context): String = context.getString(R.string.audiobooks_notification_channel_id)
}
