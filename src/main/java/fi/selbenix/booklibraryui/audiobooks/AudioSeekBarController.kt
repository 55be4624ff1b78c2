/*
 * Keeps a SeekBar and three time labels in step with media-session playback. playbackStateChanged
 * copies position and duration onto the bar, and while playing starts a linear ValueAnimator from
 * the position to the bar's end, so the thumb moves without further state updates. Every animation
 * frame and every bar change runs updateLabels. That method caches the last shown second and total
 * remaining time to skip repeat text updates, and reports book-wide totals to
 * TotalProgressListener. A user drag sets isTracking, which cancels the animator on its next
 * frame, and releasing the thumb sends the bar's progress to SeekListener.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.support.v4.media.session.PlaybackStateCompat
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log

internal class AudioSeekBarController(
    private val seekBar: SeekBar,
    private val listener: SeekListener,
    private val totalProgressListener: TotalProgressListener,
    private val positionLabel: TextView,
    private val remainingLabel: TextView,
    private val totalRemainingLabel: TextView,
) {
    interface SeekListener {
        fun onSeek(progress: Int)
    }

    interface TotalProgressListener {
        fun onUpdate(elapsedTime: Int, totalTimeLeft: Int)
    }

    private var lastState: PlaybackStateCompat? = null
    private var duration = 0
    private var progress = 0
    private var progressAnimator: ValueAnimator? = null
    /**
     * Seconds before and left across the TOC entries; -1 until the first playbackStateChanged, and
     * a value of zero or less hides nothing but skips the total-remaining update.
     */
    private var previousTocEntriesDuration = -1
    private var remainingTocEntriesDuration = -1
    private var cachedTotalRemainingDuration = -1
    /**
     * -1 never matches a real second, so the next updateLabels always rewrites the position
     * labels.
     */
    private var cachedPosition = -1
    private var isTracking = false

    private val seekBarChangedListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean,
        ) {
            updateLabels()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            isTracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // The bar's progress is in the same units as the playback position it was set from, so
            // it can be handed back as-is.
            listener.onSeek(this@AudioSeekBarController.seekBar.progress)
            isTracking = false
        }
    }

    init {
        this.seekBar.setOnSeekBarChangeListener(seekBarChangedListener)
    }

    private fun onAnimationUpdate(animator: ValueAnimator?) {
        // Stops the animator from overriding the user's thumb; nothing here restarts it, so the
        // bar stays still until the next playbackStateChanged.
        if (isTracking) {
            animator?.cancel()

            return
        }

        val value = animator?.animatedValue ?: 0
        seekBar.progress = value as Int
        updateLabels()
    }

    @SuppressLint("SetTextI18n")
    private fun updateLabels() {
        // Integer division truncates, e.g. 61999 gives 61, so the labels change only once per
        // whole second.
        val positionSeconds = seekBar.progress / 1000
        val durationSeconds = seekBar.max / 1000

        if (positionSeconds != cachedPosition) {
            val context = remainingLabel.context
            val resources = context.resources

            positionLabel.text = DurationFormatter.formatSeconds(positionSeconds)
            positionLabel.contentDescription = DurationFormatter.accessibilityFormatSeconds(
                resources, positionSeconds
            )

            // A bar max under 1000 gives zero seconds, which is shown as unknown duration.
            remainingLabel.text = if (durationSeconds > 0) {
                "-${DurationFormatter.formatSeconds(durationSeconds - positionSeconds)}"
            } else {
                context.getString(R.string.audiobooks_unknown_duration)
            }

            remainingLabel.contentDescription = if (durationSeconds > 0) {
                DurationFormatter.accessibilityTimeRemaining(
                    resources, durationSeconds - positionSeconds
                )
            } else null

            cachedPosition = positionSeconds
        }

        if (remainingTocEntriesDuration > 0) {
            // For example 3600 seconds left in the TOC entries at position 125 gives 3475.
            val totalTimeRemaining = remainingTocEntriesDuration - positionSeconds

            if (totalTimeRemaining != cachedTotalRemainingDuration) {
                val context = totalRemainingLabel.context
                totalRemainingLabel.text = context.getString(
                    R.string.audiobooksTotalTimeRemaining,
                    DurationFormatter.formatSeconds(
                        totalTimeRemaining,
                        context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
                        context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator)
                    )
                )

                totalRemainingLabel.contentDescription =
                    DurationFormatter.accessibilityTotalTimeRemaining(
                        context.resources,
                        totalTimeRemaining
                    )

                cachedTotalRemainingDuration = totalTimeRemaining
                // Elapsed time is the earlier entries plus this position, e.g. 1800 + 125 = 1925.
                totalProgressListener.onUpdate(
                    previousTocEntriesDuration + positionSeconds, totalTimeRemaining
                )
            }
        }

        // Runs on every call, outside both caches, so the label's enabled state follows the latest
        // playback state.
        totalRemainingLabel.isEnabled =
            lastState != null && lastState?.state == PlaybackStateCompat.STATE_PLAYING
    }

    @SuppressLint("SwitchIntDef")
    fun playbackStateChanged(
        state: PlaybackStateCompat?,
        audioDuration: Long?,
        previousTocEntriesDurationInSeconds: Int,
        remainingTocEntriesDurationInSeconds: Int,
    ) {
        // Drops any running animation so two animators never drive the bar at once.
        progressAnimator?.cancel()
        progressAnimator = null

        // A missing state or duration falls back to 0.
        progress = state?.position?.toInt() ?: 0
        duration = audioDuration?.toInt() ?: 0

        // With a duration of 1 or less, or a negative position, the bar keeps its previous
        // progress and max.
        if (progress >= 0 && duration > 1) {
            seekBar.progress = progress
            seekBar.max = duration
        }

        when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                seekBar.isEnabled = true

                // Remaining bar units over playback speed give real time, e.g. (60000 - 30000) /
                // 1.5 = 20000; a position past max gives a negative time.
                val animationTime = (seekBar.max - progress) / (state.playbackSpeed)
                Log.verbose { "animation time: $animationTime" }

                if (animationTime >= 0f) {
                    progressAnimator = ValueAnimator
                        .ofInt(progress, seekBar.max)
                        .setDuration(animationTime.toLong())
                        .apply {
                            interpolator = LinearInterpolator()
                            addUpdateListener(::onAnimationUpdate)
                            start()
                        }
                } else {
                    Log.warn { "Duration is negative" }
                }
            }

            // Seeking is not possible without a usable playback state
            null,
            PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_BUFFERING,
            PlaybackStateCompat.STATE_CONNECTING,
            -> {
                seekBar.isEnabled = false
            }

            else -> {
                seekBar.isEnabled = true
            }
        }

        // Stored before updateLabels reads them at the end of this method.
        previousTocEntriesDuration = previousTocEntriesDurationInSeconds
        remainingTocEntriesDuration = remainingTocEntriesDurationInSeconds

        lastState = state
        // Forces the position labels to refresh even if the second is unchanged.
        cachedPosition = -1

        updateLabels()
    }
}
