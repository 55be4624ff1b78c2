package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.rxjava.Single

/**
 * Asks the user whether to stay at the listening position of this device or jump to the one
 * reached on another device.
 */
object SyncedAudioPositionAlertFactory {
    /**
     * Emits the chosen position: the synced one on "Jump", the local one on "Stay" or when the
     * dialog is dismissed otherwise.
     */
    fun alertForPositionChoice(prompt: PositionChoicePrompt, activity: Activity): Single<Position> =
        Single.create { emitter ->
            val message = activity.getString(
                R.string.booklibraryui_audio_position_choice_message,
                DurationFormatter.formatSeconds((prompt.localDuration / 1000L).toInt()),
                DurationFormatter.formatSeconds((prompt.syncedDuration / 1000L).toInt())
            )
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.books_position_choice_title)
                .setMessage(message)
                .setPositiveButton(R.string.books_position_choice_buttons_jump) { _, _ ->
                    emitter.onSuccess(prompt.syncedPosition)
                }
                .setNegativeButton(R.string.books_position_choice_buttons_stay) { _, _ ->
                    emitter.onSuccess(prompt.localPosition)
                }
                // A Single keeps only its first result, so this does not override a button's.
                .setOnDismissListener { emitter.onSuccess(prompt.localPosition) }
                .create()
            emitter.setCancellable { if (dialog.isShowing) dialog.dismiss() }
            dialog.show()
        }
}
