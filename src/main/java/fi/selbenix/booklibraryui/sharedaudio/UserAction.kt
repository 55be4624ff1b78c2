/*
 * Each media session callback maps to one of these values. The seven objects carry no data, and
 * the four data classes keep the callback's argument so the collector can read it.
 */
package fi.selbenix.booklibraryui.sharedaudio

import android.os.Bundle

/** A control request from the media session (notification, lock screen, headset, a controller). */
sealed class UserAction {
    data object Play : UserAction()
    data object Pause : UserAction()
    data object Stop : UserAction()
    data object SkipToPrevious : UserAction()
    data object SkipToNext : UserAction()
    data object Rewind : UserAction()
    data object FastForward : UserAction()
    data class SeekTo(val position: Long) : UserAction()
    data class SkipToQueueItem(val id: Long) : UserAction()
    data class SetRepeatMode(val repeatMode: Int) : UserAction()
    data class CustomAction(val action: String, val extras: Bundle?) : UserAction()
}
