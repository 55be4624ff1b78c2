/*
 * Shows what the shared live audio player is playing, full-screen, with a play / pause toggle and
 * a close button. onCreate takes the existing LiveAudioPlayer instance and binds the views. It
 * then draws the current item and state once, and after that follows the player's state events
 * while the screen is started. onResume redraws straight from the player, and only once the player
 * field has been set.
 */
package fi.selbenix.booklibraryui.liveaudio

import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log
import kotlinx.coroutines.launch

/**
 * The full-screen live audio player, opened by [LiveAudioPlayer.openFullscreenPlayer]: shows what
 * the live audio player is playing and toggles play / pause.
 */
class LiveAudioPlayerActivity : AppCompatActivity() {

    /**
     * Set only in onCreate, and only when a shared player exists. When none exists the activity
     * finishes before this is assigned, so onResume checks isInitialized first.
     */
    private lateinit var player: LiveAudioPlayer
    private lateinit var titleLabel: TextView
    private lateinit var subtitleLabel: TextView
    private lateinit var playPauseButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen only controls the existing player; without one there is nothing to show.
        val player = LiveAudioPlayer.instance
        if (player == null) {
            Log.error { "No live audio player" }
            finish()
            return
        }
        this.player = player

        setContentView(R.layout.activity_live_audio_player)
        titleLabel = findViewById(R.id.live_audio_player_title_label)
        subtitleLabel = findViewById(R.id.live_audio_player_subtitle_label)
        playPauseButton = findViewById(R.id.live_audio_player_play_pause_button)

        findViewById<View>(R.id.live_audio_player_close_button).setOnClickListener { finish() }
        playPauseButton.setOnClickListener { player.togglePlay() }

        // The state events carry no replay, so the current item and state are shown first.
        showMetadata(player.metadata)
        showPlaying(player.isPlaying())

        lifecycleScope.launch {
            // Collection stops when the activity falls below STARTED and restarts when it returns.
            // Events sent while it was stopped are not replayed, which is why onResume reads the
            // player's state directly.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                player.stateEvents.collect { state ->
                    showMetadata(state.metadata.audioMetadata)
                    // Every state other than Playing shows the play button.
                    showPlaying(state is LiveAudioPlayer.State.Playing)
                }
            }
        }

        // Only top and bottom system-bar insets are applied; the horizontal padding is kept.
        val container = findViewById<View>(R.id.live_audio_player_container)
        // The layout's own padding is captured once, so each inset pass adds the bars to this base
        // instead of piling up on earlier passes.
        val basePaddingTop = container.paddingTop
        val basePaddingBottom = container.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, basePaddingTop + safeInsets.top, view.paddingRight, basePaddingBottom + safeInsets.bottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // While this screen is in front, the volume keys change the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        if (::player.isInitialized) {
            showMetadata(player.metadata)
            showPlaying(player.isPlaying())
        }
    }

    private fun showMetadata(metadata: LiveAudioMetadata?) {
        titleLabel.text = metadata?.title
        subtitleLabel.text = metadata?.subtitle
        // The subtitle is hidden when it is null, empty or only whitespace. A null title simply
        // shows as empty text.
        subtitleLabel.visibility = if (metadata?.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * The icon and its content description change together, so accessibility services announce the
     * action a tap will take.
     */
    private fun showPlaying(isPlaying: Boolean) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.audiobooks_pause)
            playPauseButton.contentDescription = getString(R.string.live_audio_player_pause)
        } else {
            playPauseButton.setImageResource(R.drawable.audiobooks_play)
            playPauseButton.contentDescription = getString(R.string.live_audio_player_play)
        }
    }
}
