package fi.selbenix.booklibraryui.sharedaudio

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import fi.selbenix.booklibraryui.NotificationUtils
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore
import fi.selbenix.booklibraryui.audiobooks.imageFile
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Builds the notification of a playing audio service: texts, cover, rewind / play-pause / forward
 * actions (sent back to the service as [NotificationAction] intents) and the media session style
 * for the lock screen.
 */
class PlayingNotificationBuilder(
    uiExecutor: Executor,
    cpuExecutor: Executor,
    private val coverImageStore: CoverImageStore,
) {
    private val uiScheduler = Schedulers.from(uiExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    /** The last decoded cover, so state updates of the same item don't decode it again. */
    private var latestCover: Pair<URL, Bitmap>? = null

    /**
     * The cover is loaded and decoded off the UI thread; the notification is built on the UI
     * thread, without a cover when there is none or it can't be loaded.
     */
    fun notification(
        context: Context,
        notificationData: NotificationData,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
    ): Single<Notification> {
        return coverBitmap(notificationData.coverImageUrl)
            .observeOn(uiScheduler)
            .map { cover -> build(context, notificationData, mediaSession, isPlaying, cover) }
            .switchIfEmpty(
                Single.fromCallable { build(context, notificationData, mediaSession, isPlaying, null) }
                    .subscribeOn(uiScheduler)
            )
    }

    /**
     * A minimal notification on the player channel, for a service that must call startForeground
     * before it may stop.
     */
    fun dummyNotificationForServiceStop(context: Context): Notification {
        NotificationUtils.configureNotificationChannel(context)
        return NotificationCompat.Builder(context, NotificationUtils.audiobookPlayerNotificationChannelId(context))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun coverBitmap(url: URL?): Maybe<Bitmap> {
        url ?: return Maybe.empty()
        latestCover?.let { (latestUrl, bitmap) ->
            if (latestUrl == url) return Maybe.just(bitmap)
        }
        return imageFile(coverImageStore, url, null)
            .observeOn(cpuScheduler)
            .flatMapMaybe { coverImageFile -> Maybe.fromCallable<Bitmap> { decodeScaled(coverImageFile.file) } }
            .observeOn(uiScheduler)
            .doOnSuccess { bitmap -> latestCover = url to bitmap }
            .doOnError { Log.warn(it) }
            .onErrorComplete()
    }

    private fun build(
        context: Context,
        notificationData: NotificationData,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
        cover: Bitmap?,
    ): Notification {
        val playPause = if (isPlaying) {
            action(context, android.R.drawable.ic_media_pause, R.string.sharedaudio_notification_pause, NotificationAction.PAUSE)
        } else {
            action(context, android.R.drawable.ic_media_play, R.string.sharedaudio_notification_play, NotificationAction.PLAY)
        }
        return NotificationCompat.Builder(context, NotificationUtils.audiobookPlayerNotificationChannelId(context))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.subtitle)
            .setLargeIcon(cover)
            .setContentIntent(contentIntent(context, mediaSession))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(isPlaying)
            .addAction(action(context, android.R.drawable.ic_media_rew, R.string.sharedaudio_notification_rewind, NotificationAction.REWIND))
            .addAction(playPause)
            .addAction(action(context, android.R.drawable.ic_media_ff, R.string.sharedaudio_notification_forward, NotificationAction.FORWARD))
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    /** The action is delivered to the service that shows the notification, as its intent action. */
    private fun action(context: Context, icon: Int, title: Int, action: NotificationAction): NotificationCompat.Action {
        val intent = Intent(context, context.javaClass).setAction(action.name)
        val pendingIntent = PendingIntent.getService(
            context,
            action.ordinal,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action(icon, context.getString(title), pendingIntent)
    }

    /** The session's activity when one is set, otherwise the app's launch activity. */
    private fun contentIntent(context: Context, mediaSession: MediaSessionCompat): PendingIntent? {
        mediaSession.controller.sessionActivity?.let { return it }
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun decodeScaled(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= MAX_COVER_SIZE_PX && bounds.outHeight / (sampleSize * 2) >= MAX_COVER_SIZE_PX) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private companion object {
        /** Notification large icons are shown at most about this size; larger covers are subsampled. */
        const val MAX_COVER_SIZE_PX = 512
    }
}
