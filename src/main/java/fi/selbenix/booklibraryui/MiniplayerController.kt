/*
 * Keeps a miniplayer view in step with audiobook playback and turns its taps into player actions.
 * Playback updates arrive through onPlaybackStateChanged, which stores the current player and last
 * state, then refreshes title, play/pause icon and progress. While playing, a main-looper handler
 * reruns the progress refresh every second; a NONE or UNKNOWN state, or stopUpdating, clears that
 * handler. Taps either toggle the player, go through ListeningPositionController, or ask the
 * AudioPlayerGateway to open the full player or close miniplayers. applyConfiguration moves the
 * progress bar container to the top or bottom of the layout.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.accessibilityTotalTimeRemaining
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed

class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    /**
     * Read once from resources; when true the track title is shown instead of the album title.
     */
    private val showTrackTitle: Boolean
    private var audiobookPlayer: AudiobookPlayer? = null
    private var lastState: PlayerEventListener.State? = null
    private var progressUpdateHandler: Handler = AndroidVersionUtils.mainLooperHandler()

    init {
        // If the root view has no resources, the flag falls back to false.
        showTrackTitle = binding.root.resources?.getBoolean(R.bool.booklibraryui_show_track_title_in_miniplayer) ?: false

        binding.root.setOnClickListener {
            onDidClickMiniplayer()
        }
        binding.booklibraryuiMiniplayerPlayPause.setOnClickListener {
            onDidClickPlayPause()
        }
        binding.booklibraryuiMiniplayerClose.setOnClickListener {
            onDidClickClose()
        }
    }

    /**
     * Chooses where applyConfiguration places the progress bar; default() puts it at the bottom.
     */
    data class Config(
        val progressBarPosition: ProgressBarPosition,
    ) {
        enum class ProgressBarPosition {
            TOP,
            BOTTOM,
        }

        companion object {
            fun default(): Config {
                return Config(
                    progressBarPosition = ProgressBarPosition.BOTTOM,
                )
            }
        }
    }

    fun onPlaybackStateChanged(stateContainer: AudioPlayerGateway.StateContainer) {
        audiobookPlayer = stateContainer.audiobookPlayer
        val currentState = stateContainer.state
        // Comparing with the previous state lets updateViews skip resetting the play/pause icon on
        // updates that repeat the same state.
        val stateChanged = lastState != currentState
        lastState = currentState

        when (currentState) {
            PlayerEventListener.State.PLAYING -> updateViews(currentState, stateChanged, true)
            PlayerEventListener.State.PAUSED -> updateViews(currentState, stateChanged, false)
            PlayerEventListener.State.STOPPED -> updateViews(currentState, stateChanged, false)
            PlayerEventListener.State.NONE -> {
                // Pending progress refreshes are cancelled before hiding, so no queued tick writes
                // to the hidden views.
                progressUpdateHandler.removeCallbacksAndMessages(null)
                hideMiniplayer()
            }
            // UNKNOWN only stops the refresh loop and leaves the views as they were.
            PlayerEventListener.State.UNKNOWN -> {
                Log.warn { "Unknown state received" }
                progressUpdateHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    fun applyConfiguration(config: Config) {
        val progressBarContainer: FrameLayout = binding.booklibraryuiMiniplayerProgressBarContainer
        // The container is detached first because a view can have only one parent; addView on an
        // attached child throws IllegalStateException.
        binding.booklibraryuiMiniplayer.removeView(binding.booklibraryuiMiniplayerProgressBarContainer)

        when (config.progressBarPosition) {
            Config.ProgressBarPosition.TOP -> {
                // Index 0 makes it the first child, shown at the top; the plain addView below
                // appends it last.
                binding.booklibraryuiMiniplayer.addView(progressBarContainer, 0)
            }
            Config.ProgressBarPosition.BOTTOM -> {
                binding.booklibraryuiMiniplayer.addView(progressBarContainer)
            }
        }
    }

    private fun updateViews(currentState: PlayerEventListener.State, stateChanged: Boolean, isPlaying: Boolean) {
        // Only PLAYING makes the miniplayer visible; PAUSED or STOPPED keep the current
        // visibility, so a hidden miniplayer stays hidden.
        binding.root.visibility = if (currentState == PlayerEventListener.State.PLAYING) {
            View.VISIBLE
        } else {
            binding.root.visibility
        }
        binding.root.bringToFront()

        // The track title is used only when showTrackTitle is set and the title is non-null;
        // otherwise the album title is shown.
        binding.booklibraryuiMiniplayerTitle.text = audiobookPlayer?.trackTitle?.takeIf { showTrackTitle } ?: audiobookPlayer?.albumTitle

        if (stateChanged) {
            if (currentState == PlayerEventListener.State.PLAYING) {
                binding.booklibraryuiMiniplayerPlayPause.setImageResource(R.drawable.booklibraryui_miniplayer_pause_button)
            } else {
                binding.booklibraryuiMiniplayerPlayPause.setImageResource(R.drawable.booklibraryui_miniplayer_play_button)
            }
        }
        updateProgress(isPlaying)
    }

    private fun updateProgress(isPlaying: Boolean) {
        // Time left is the remaining table-of-contents duration minus the position already played
        // in the current entry, e.g. 600 minus 120 gives 480. With no player both sides are 0, so
        // 0 is shown.
        val remaining = (audiobookPlayer?.remainingTocEntriesDuration ?: 0) - (audiobookPlayer?.positionInCurrentTocEntry ?: 0)
        val total = audiobookPlayer?.totalDuration ?: 0
        val totalInEarlierSegments = audiobookPlayer?.previousTocEntriesDuration ?: 0

        // A negative result hides the remaining-time text and makes the progress bar invisible.
        if (remaining >= 0) {
            binding.booklibraryuiMiniplayerRemaining.text = DurationFormatter.formatSeconds(remaining)
            binding.booklibraryuiMiniplayerRemaining.contentDescription = DurationFormatter.accessibilityTotalTimeRemaining(binding.root.context.resources, remaining)
            binding.booklibraryuiMiniplayerRemaining.visibility = View.VISIBLE
            binding.booklibraryuiMiniplayerProgressBar.max = total
            // Progress counts whole earlier entries plus the position in the current one, e.g. 300
            // + 120 = 420 out of total.
            binding.booklibraryuiMiniplayerProgressBar.progress = totalInEarlierSegments + (audiobookPlayer?.positionInCurrentTocEntry ?: 0)
            binding.booklibraryuiMiniplayerProgressBar.visibility = View.VISIBLE
        } else {
            binding.booklibraryuiMiniplayerRemaining.visibility = View.GONE
            binding.booklibraryuiMiniplayerProgressBar.visibility = View.INVISIBLE
        }

        // Removing pending callbacks first keeps at most one refresh queued. Each posted tick
        // calls updateProgress(true) again, so the refresh repeats every 1000 ms until the
        // handler's callbacks are cleared.
        if (isPlaying) {
            progressUpdateHandler.removeCallbacksAndMessages(null)
            progressUpdateHandler.postDelayed(1000) {
                updateProgress(isPlaying)
            }
        }
    }

    private fun onDidClickPlayPause() {
        Log.debug { "" }

        val player = audiobookPlayer
        if (player == null) {
            Log.warn { "No audiobook player attached." }
            return
        }

        // When the player can start playing, checkPosition decides how to start; otherwise the tap
        // just toggles playback.
        if (player.canStartPlaying) {
            checkPosition(player)
        } else {
            player.togglePlay()
        }
    }

    /**
     * Falls back to a plain toggle when no book library is available or the view's context is not
     * an Activity, since ListeningPositionController needs both.
     */
    private fun checkPosition(player: AudiobookPlayer) {
        val bookLibrary = Provider.bookLibrary.get()
        if (bookLibrary == null) {
            player.togglePlay()
            return
        }

        val activity = binding.root.context as? Activity
        if (activity == null) {
            player.togglePlay()
            return
        }

        ListeningPositionController(bookLibrary).play(activity, player)
    }

    private fun getAudioPlayerGateway(): AudioPlayerGateway? {
        return Provider.bookLibraryController.get()?.audioPlayerGateway
    }

    /**
     * Pauses a playing player before asking the gateway to close its miniplayers; without a player
     * the tap does nothing.
     */
    private fun onDidClickClose() {
        Log.debug { "" }

        val player = audiobookPlayer
        if (player != null) {
            if (player.isPlaying) {
                player.togglePlay()
            }

            getAudioPlayerGateway()?.closeMiniplayers(player)
        }
    }

    /**
     * Opens the full player by the book's guid; a missing guid or gateway leaves the tap without
     * effect.
     */
    private fun onDidClickMiniplayer() {
        Log.debug { "" }

        val player = audiobookPlayer
        if (player != null) {
            player.guid?.let { guid ->
                getAudioPlayerGateway()?.openPlayer(guid)
            }
        }
    }

    private fun hideMiniplayer() {
        binding.root.visibility = View.GONE
    }

    /**
     * Cancels only the progress refresh; views keep their last values.
     */
    fun stopUpdating() {
        progressUpdateHandler.removeCallbacksAndMessages(null)
    }
}
