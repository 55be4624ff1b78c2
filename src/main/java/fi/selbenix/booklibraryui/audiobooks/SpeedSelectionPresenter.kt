package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.R

/**
 * The player screen's speed choice: a dialog listing [PlaybackSpeedProvider.speeds] ("0.75x" ...
 * "2x") with the current one checked; the chosen speed goes to [onSpeedSelected].
 */
internal class SpeedSelectionPresenter(
    private val inflater: LayoutInflater,
    private val onSpeedSelected: (PlaybackSpeed) -> Unit,
) {
    fun openSpeedSelectionDialog(activity: AudiobookPlayerActivity) {
        show(activity, PlaybackSpeedProvider.stored(activity))
    }

    private fun show(activity: Activity, current: PlaybackSpeed) {
        val speeds = PlaybackSpeedProvider.speeds
        AlertDialog.Builder(activity)
            .setTitle(inflater.context.getString(R.string.audiobooks_speed_title))
            .setSingleChoiceItems(speeds.map { it.stringValue }.toTypedArray(), speeds.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                onSpeedSelected(speeds[which])
            }
            .show()
    }
}
