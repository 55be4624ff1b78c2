/*
 * Publishes a title, subtitle, duration, track number and cover art to a MediaSessionCompat for
 * either a live stream or an audiobook chapter. Both public overloads map their inputs onto one
 * private routine, which sets metadata without art at once. When a coroutine scope is given, it
 * then loads the cover from the cover image store and sets the metadata again with the bitmap. The
 * returned Single completes once that second set is done.
 */
package fi.selbenix.booklibraryui.sharedaudio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import fi.selbenix.booklibraryui.audiobooks.AudiobookAudioPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookInfo
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore
import fi.selbenix.booklibraryui.audiobooks.imageFile
import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Live streams have no track number, and the duration comes from the caller.
 */
fun setMediaMetadata(
    metadata: LiveAudioMetadata,
    durationMillis: Int?,
    mediaSession: MediaSessionCompat,
    coverImageStore: ProviderSingleWrapper<CoverImageStore>,
    coroutineScope: CoroutineScope?
): Single<Unit> {
    return setMetadata(
        mediaSession,
        coverImageStore,
        coroutineScope,
        title = metadata.title,
        subtitle = metadata.subtitle,
        miniplayerTitle = metadata.miniplayerTitle,
        coverImageUrl = metadata.coverArtUrl,
        trackNumber = null,
        duration = durationMillis
    )
}

/**
 * The track number is the current table-of-contents entry index, and the duration comes from the
 * same playback state; a null audiobookInfo leaves title and artist null.
 */
fun setMediaMetadata(
    audiobookInfo: AudiobookInfo?,
    tocIndexInfo: AudiobookAudioPlayer.PlaybackStateInfo,
    coverArtUrl: URL?,
    mediaSession: MediaSessionCompat,
    coverImageStore: ProviderSingleWrapper<CoverImageStore>,
    coroutineScope: CoroutineScope?
): Single<Unit> {
    return setMetadata(
        mediaSession,
        coverImageStore,
        coroutineScope,
        title = audiobookInfo?.title,
        subtitle = audiobookInfo?.author,
        miniplayerTitle = null,
        coverImageUrl = coverArtUrl,
        trackNumber = tocIndexInfo.currentTocEntryIndex,
        duration = tocIndexInfo.duration
    )
}

private fun setMetadata(
    mediaSession: MediaSessionCompat,
    coverImageStore: ProviderSingleWrapper<CoverImageStore>,
    coroutineScope: CoroutineScope?,
    title: String?,
    subtitle: String?,
    miniplayerTitle: String?,
    coverImageUrl: URL?,
    trackNumber: Int?,
    duration: Int? = null
): Single<Unit> {
    // Sets metadata without art first, so the session shows text before the cover loads or even if
    // it never loads.
    buildAndSetMetadata(mediaSession, title, subtitle, miniplayerTitle, duration, trackNumber)

    // Without a scope, no cover is loaded and the text-only metadata set above stays.
    return when (coroutineScope) {
        null -> Single.just(Unit)
        else -> coroutineSingle(coroutineScope) {
            var coverImage: Bitmap? = null
            // With no cover URL, coverImage is still null here, so this repeats the text-only
            // metadata and completes.
            when (coverImageUrl) {
                null -> {
                    buildAndSetMetadata(mediaSession, title, subtitle, miniplayerTitle, duration, trackNumber, coverImage)
                    return@coroutineSingle
                }
            }

            // loading the cover image
            val store = coverImageStore.valueOrNull()
            // If the store provider has no value yet, the cover is skipped in the same way.
            when (store) {
                null -> {
                    buildAndSetMetadata(mediaSession, title, subtitle, miniplayerTitle, duration, trackNumber, coverImage)
                    return@coroutineSingle
                }
            }

            // A missing file gives a null bitmap. Decoding runs on the filesystem context, and a
            // decode failure is logged and also gives null, so the final set still happens without
            // art.
            coverImage = imageFile(store, coverImageUrl, null)
                .valueOrNull()
                ?.file
                ?.let { coverFile ->
                    withContext(CoroutineContexts.fs) {
                        try {
                            BitmapFactory.decodeFile(coverFile.absolutePath)
                        } catch (cause: Throwable) {
                            Log.warn(cause)
                            null
                        }
                    }
                }
            // Replaces the earlier metadata, with art if decoding succeeded.
            buildAndSetMetadata(mediaSession, title, subtitle, miniplayerTitle, duration, trackNumber, coverImage)
        }
    }
}

/**
 * Builds a fresh MediaMetadataCompat each call, so any key not put here is absent from the
 * session's metadata after the set.
 */
private fun buildAndSetMetadata(
    mediaSession: MediaSessionCompat,
    title: String?,
    subtitle: String?,
    miniplayerTitle: String?,
    durationMillis: Int?,
    trackNumber: Int?,
    coverImage: Bitmap? = null
) {
    MediaMetadataCompat.Builder()
        .apply {
            // Title and artist are put even when null; the optional keys below are put only when
            // their values are present.
            putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            putText(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            // Custom key, written only when a miniplayer title exists.
            miniplayerTitle?.let { putText("metadata_miniplayer_title", it) }
            coverImage?.let { putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it) }
            // Int milliseconds are widened to the Long the metadata keys expect.
            durationMillis?.let { putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.toLong()) }
            trackNumber?.let { putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, it.toLong()) }
        }
        .build()
        ?.let { mediaSession.setMetadata(it) }
}
