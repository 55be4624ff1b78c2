package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity

/**
 * Decides where playback starts when the user presses play in the player: at the position on this
 * device, or at one synced from another device (asking the user when the two are far apart).
 */
interface SyncedAudioPositionController {
    fun play(activity: Activity, audiobookPlayer: AudiobookPlayer)
}
