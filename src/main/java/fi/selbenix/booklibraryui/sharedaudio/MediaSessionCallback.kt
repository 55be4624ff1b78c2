package fi.selbenix.booklibraryui.sharedaudio

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Turns every media session callback into a [UserAction] on [userInteractionFunnel], so the
 * player service handles session, notification and media button controls in one place.
 */
class MediaSessionCallback : MediaSessionCompat.Callback() {
    /** tryEmit never fails: a slow collector loses the oldest actions beyond 10. */
    private val _userInteractionFunnel = MutableSharedFlow<UserAction>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val userInteractionFunnel: SharedFlow<UserAction> = _userInteractionFunnel.asSharedFlow()

    private fun send(action: UserAction) {
        _userInteractionFunnel.tryEmit(action)
    }

    override fun onPlay() = send(UserAction.Play)

    override fun onPause() = send(UserAction.Pause)

    override fun onStop() = send(UserAction.Stop)

    override fun onSkipToPrevious() = send(UserAction.SkipToPrevious)

    override fun onSkipToNext() = send(UserAction.SkipToNext)

    override fun onRewind() = send(UserAction.Rewind)

    override fun onFastForward() = send(UserAction.FastForward)

    override fun onSeekTo(pos: Long) = send(UserAction.SeekTo(pos))

    override fun onSkipToQueueItem(id: Long) = send(UserAction.SkipToQueueItem(id))

    override fun onSetRepeatMode(repeatMode: Int) = send(UserAction.SetRepeatMode(repeatMode))

    override fun onCustomAction(action: String, extras: Bundle?) = send(UserAction.CustomAction(action, extras))
}
