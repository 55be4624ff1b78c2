/*
 * Builds a MediaSessionCompat whose callback's user interactions are collected in the given scope
 * and forwarded to onUserAction, then publishes an initial playback state advertising the
 * supported transport actions. The builder is returned with the session, so later state updates
 * can reuse the same action mask.
 */
package fi.selbenix.booklibraryui.sharedaudio

import android.content.Context
import android.os.Handler
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

object MediaSessionFactory {
    data class Result(
        val session: MediaSessionCompat,
        val stateBuilder: PlaybackStateCompat.Builder,
    )

    fun create(
        context: Context,
        tag: String,
        onUserAction: (UserAction) -> Unit,
        scope: CoroutineScope,
        showSkip: Boolean,
    ): Result {
        val session = MediaSessionCompat(context, tag)

        val callback = MediaSessionCallback()
        /**
         * Handler() binds to the calling thread's Looper, so create must run on a thread that has
         * one.
         */
        session.setCallback(callback, Handler())
        callback.userInteractionFunnel
            .onEach {
                onUserAction(it)
            }.launchIn(scope)

        /**
         * When showSkip is false, no skip bits are added and only the rewind, play/pause,
         * fast-forward, play and pause actions are advertised.
         */
        val skipFlags = when {
            showSkip -> PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            else -> 0L
        }
        val basicControls = skipFlags or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE

        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(basicControls)
        session.setPlaybackState(stateBuilder.build())

        return Result(session, stateBuilder)
    }
}
