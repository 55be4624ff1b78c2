package fi.selbenix.booklibraryui.audiobooks

import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.common.extensions.setTintColorFromInt

/**
 * The player screen's sleep timer: a dialog of delays (off, or minutes from now) whose choice goes
 * to [onDelaySelected] in milliseconds (null: off). While a timer runs, the timer button is tinted
 * with the accent colour and tells the time left in its content description.
 */
internal class SleepTimerPresenter(
    private val inflater: LayoutInflater,
    private val binding: ActivityAudiobookPlayerBinding,
    private val onDelaySelected: (Long?) -> Unit,
) {
    private var timeRemainingInMillis: Long? = null

    fun openSleepTimerDialog(activity: AudiobookPlayerActivity) {
        val labels = listOf(activity.getString(R.string.audiobooks_sleep_timer_off)) +
            MINUTES.map { activity.getString(R.string.audiobooks_sleep_timer_minutes, it) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.audiobooks_sleep_timer_title)
            .setItems(labels.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                onDelaySelected(if (which == 0) null else MINUTES[which - 1] * 60_000L)
            }
            .show()
    }

    fun updateSleepTimer(timeRemainingInMillis: Long?) {
        this.timeRemainingInMillis = timeRemainingInMillis
        val context = inflater.context
        binding.audiobooksSleepTimerIconButton.contentDescription = timeRemainingInMillis?.let {
            context.getString(
                R.string.audiobooks_sleep_timer_remaining_accessibility,
                DurationFormatter.formatSeconds(((it + 999) / 1000).toInt()),
            )
        } ?: context.getString(R.string.audiobooks_sleep_timer_accessibility)
        updateColors()
    }

    fun updateColors() {
        binding.audiobooksSleepTimerIconButton.setTintColorFromInt(
            if (timeRemainingInMillis != null) ColorProvider.playerAccentTintColor else ColorProvider.playerMainTintColor
        )
    }

    private companion object {
        val MINUTES = listOf(5, 10, 15, 30, 45, 60)
    }
}
