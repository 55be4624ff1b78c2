/*
 * Plays one audiobook or music item from the library. At startup it resolves the intent's guid to
 * a book, gets a player for it and builds the playback screen once a table of contents is known.
 * The player's listener callbacks for metadata, playback state, TOC, sleep timer, connection and
 * stored position feed UI update methods, and button clicks call back into the player. A start
 * position restored from saved state, or else taken from the intent, goes to the player at
 * creation, and onResume asks the player to prepare, auto-starting only on a fresh launch. Failed
 * startup checks set isInvalidStartState so onResume and onDestroy skip the lateinit player, and
 * cover and color subscriptions are collected in disposeBag, which is disposed in onDestroy.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.iterator
import androidx.core.view.updateLayoutParams

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.io.File

/**
 * Implements SeekListener so the AudioSeekBarController built in setupUi can report user seeks
 * back through onSeek.
 */
class AudiobookPlayerActivity : AppCompatActivity(), AudioSeekBarController.SeekListener {

    /**
     * Holds the cover image and color update subscriptions; disposed once in onDestroy, after
     * which they deliver nothing more.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * True only when no position was restored from saved state, so a fresh launch starts playing
     * but a recreated activity does not; onResume clears it so later resumes never auto-start.
     */
    private var shouldStartPlaybackInOnResume = false
    /**
     * Assigned in onCreate only after the guid, library and audiobook checks pass; reading it
     * before then throws, which is why onResume and onDestroy check isInvalidStartState first.
     */
    private lateinit var audiobookPlayer: AudiobookPlayer
    /**
     * Created in setupUi, so seek bar updates are no-ops until a TOC has arrived.
     */
    private var audioSeekBarController: AudioSeekBarController? = null

    private lateinit var binding: ActivityAudiobookPlayerBinding
    internal var tocViewManager: TocViewManager? = null
    private var speedSelectionPresenter: SpeedSelectionPresenter? = null
    internal var sleepTimerPresenter: SleepTimerPresenter? = null

    private var syncedAudioPositionController: SyncedAudioPositionController? = null
    /**
     * Updated from the player's onPositionStored callback or from the restored state, and written
     * into the saved state so a recreated activity resumes from it.
     */
    internal var latestStoredPosition: Position? = null

    /**
     * Reads the player, so it is only valid once audiobookPlayer is assigned.
     */
    private val isPlayingMusic: Boolean
        get() = audiobookPlayer.kind == Kind.MUSIC

    /**
     * Resource flags, so their values can vary with the device configuration.
     */
    private val hideTocIfOnlyOneTrack: Boolean
        get() = resources.getBoolean(R.bool.audiobooks_hide_toc_if_only_one_track)

    private val hideTrackTitleIfOnlyTrack: Boolean
        get() = resources.getBoolean(R.bool.audiobooks_hide_track_title_if_only_track)

    /**
     * Set only by invalidStartStateError.
     */
    private var isInvalidStartState = false

    /**
     * Forwards the seek bar's overall progress numbers to the TOC header; does nothing while
     * tocViewManager is null.
     */
    private val totalProgressListener = object : AudioSeekBarController.TotalProgressListener {
        override fun onUpdate(progress: Int, total: Int) {
            tocViewManager?.updateProgressHeader(progress, total)
        }
    }

    /**
     * Maps the playback state to the play/pause icon and the rewind and forward enablement.
     * Playing shows the pause icon, and paused, stopped and other states fall to the else branch
     * with the play arrow and both skip buttons enabled.
     */
    @SuppressLint("SwitchIntDef")
    internal fun adjustPlaybackButtonStates(playbackState: PlaybackStateCompat?) {
        when (playbackState?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                Log.verbose { "Playing, enabling skip buttons" }
                binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_pause)
                binding.audiobooksRewindButton.isEnabled = true
                binding.audiobooksForwardButton.isEnabled = true
            }
            PlaybackStateCompat.STATE_ERROR -> {
                Log.verbose { "Error, disabling skip buttons but enabling play" }
                binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
                binding.audiobooksRewindButton.isEnabled = false
                binding.audiobooksForwardButton.isEnabled = false
            }
            // A null state is handled like buffering: the skip buttons are disabled and the play
            // icon is left as it was.
            PlaybackStateCompat.STATE_BUFFERING,
            PlaybackStateCompat.STATE_CONNECTING,
            null -> {
                Log.verbose { "Disabling skip buttons, let the play button be what it is: state ${playbackState?.state}" }
                binding.audiobooksRewindButton.isEnabled = false
                binding.audiobooksForwardButton.isEnabled = false
            }
            else -> {
                Log.verbose { "Enabling skip buttons: state ${playbackState?.state}" }
                binding.audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play_arrow)
                binding.audiobooksRewindButton.isEnabled = true
                binding.audiobooksForwardButton.isEnabled = true
            }
        }
    }

    /**
     * Registered in onCreate right after the player is created and removed in onDestroy; every
     * callback is relayed to a UI update method of this activity.
     */
    private val audiobookPlayerListener = object : AudiobookPlayer.Listener {
        // Each presentation metadata delivery runs setupUi again, rebuilding the controllers and
        // click listeners.
        override fun onPresentationMetadataReceived(toc: Toc) = setupUi(toc)

        override fun onTocEntry(tocEntry: TocEntry) {
            tocViewManager?.selectEntry(tocEntry)
        }

        override fun onConnectionUpdate(canConnect: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {
            Log.debug { "Connection available: $canConnect, reason: $errorReason" }
            updateConnectionWarning(canConnect, errorReason)
        }

        // An invalidated player closes the screen.
        override fun onPlayerInvalidated() = finish()

        override fun onUserVisibleError(error: AudiobookPlayerError) {
            // The exception message is appended in parentheses after a blank line under the
            // generic error text.
            val message = when (error) {
                is AudiobookPlayerError.General -> "\n\n(${error.exceptionMessage})"
            }

            val dialog = AlertDialog.Builder(this@AudiobookPlayerActivity)
                    .setTitle(getString(R.string.audiobooks_alert_playback_error_title))
                    .setMessage(getString(R.string.audiobooks_alert_playback_error_message) + message)
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                    .create()

            // The OK button has an empty handler, so it only dismisses the dialog.
            dialog.show()
        }

        // New metadata can mean a new track, so the seek bar duration and the cover are both
        // refreshed.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug { metadata.toString() }
            updateSeekBarAndProgressBar()
            updateCover()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            Log.verbose { state.toString() }
            adjustPlaybackButtonStates(state)
            updateSeekBarAndProgressBar()
        }

        override fun onSleepTimerUpdated(timeRemainingInMillis: Long?) {
            sleepTimerPresenter?.updateSleepTimer(timeRemainingInMillis)
        }

        // Kept only so onSaveInstanceState can save it.
        override fun onPositionStored(position: Position) {
            latestStoredPosition = position
        }

        override fun onTocUpdated(toc: Toc) {
            tocViewManager?.setToc(toc)
        }
    }

    /**
     * get() may return null, in which case setCoverImages returns without loading anything.
     */
    private val coverImageStore: ProviderSingleWrapper<CoverImageStore> = Provider.coverImageStore
    /**
     * The cover currently shown; compared with == in showCoverImage to avoid reloading the same
     * image.
     */
    private var latestCoverImageFile: CoverImageFile? = null

    /**
     * The layout is inflated and set before any check, so the binding exists even when the
     * activity finishes early. Each failed check calls invalidStartStateError and then returns,
     * because finish() does not stop the rest of onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAudiobookPlayerBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)

        // The book is identified by the "guid" string extra; a missing extra ends the activity.
        val guidString = intent.getStringExtra("guid")
        if (guidString == null) {
            invalidStartStateError(this, "No guid in intent")
            return
        }

        // A null result means the string could not be turned into a Guid.
        val guid = Guid.newGuid(guidString)
        if (guid == null) {
            invalidStartStateError(this, "Invalid guid: $guidString")
            return
        }

        val audiobookLibrary = Provider.audiobookLibrary.get()
        val audiobook = audiobookLibrary?.audiobook(guid)
        if (audiobookLibrary == null || audiobook == null) {
            invalidStartStateError(this, "Could not get audiobook with guid: $guid")
            return
        }

        // From API 33 the typed getParcelable is used; older versions cast with as?, which yields
        // null instead of throwing when the stored value is not a Position.
        val restoredPosition = if (savedInstanceState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable("audio_start_position_key", Position::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable<Parcelable>("audio_start_position_key") as? Position
            }
        } else {
            null
        }
        latestStoredPosition = restoredPosition
        shouldStartPlaybackInOnResume = restoredPosition == null

        // A saved position takes priority over the intent's start position: a first launch uses
        // the intent extra, a recreation uses the last stored position.
        val startPosition = restoredPosition ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("audio_start_position_key", Position::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("audio_start_position_key") as? Position
        }
        // Optional serializable metadata passed to the player; null when absent or of another
        // type.
        val playbackMetadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("metadata", PlaybackMetadata::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("metadata") as? PlaybackMetadata
        }

        audiobookPlayer = audiobookLibrary.audiobookPlayer(
            audiobook,
            startPosition,
            playbackMetadata,
        )

        // A player can already be invalidated here; this exits before the listener is added.
        if (audiobookPlayer.invalidated) {
            invalidStartStateError(this, "Player has been invalidated for audiobook with guid: $guid")
            return
        }

        // May stay null, in which case checkPosition falls back to a plain togglePlay.
        syncedAudioPositionController = Provider.bookLibrary.get()?.syncedAudioPositionController

        // When the player already has a TOC, the UI is built at once and the current metadata and
        // playback state are replayed through the listener. Otherwise the screen waits for
        // onPresentationMetadataReceived.
        audiobookPlayer.addListener(audiobookPlayerListener)

        audiobookPlayer.toc?.let { toc ->
            setupUi(toc)
            audiobookPlayerListener.onMetadataChanged(audiobookPlayer.mediaMetadata)
            audiobookPlayerListener.onPlaybackStateChanged(audiobookPlayer.playbackState)
        }
    }

    /**
     * Logs the error, flags the invalid start and finishes; the caller still has to return itself.
     */
    private fun invalidStartStateError(activity: AudiobookPlayerActivity, error: String) {
        Log.error { error }
        activity.isInvalidStartState = true
        activity.finish()
    }

    /**
     * Volume keys control the music stream while this screen is shown. prepareForPlayback gets the
     * auto-start flag, which is then cleared so it applies once.
     */
    override fun onResume() {
        super.onResume()
        if (isInvalidStartState) return
        volumeControlStream = AudioManager.STREAM_MUSIC
        audiobookPlayer.prepareForPlayback(shouldStartPlaybackInOnResume)
        shouldStartPlaybackInOnResume = false
    }

    /**
     * On an invalid start the listener was never added and the player may be uninitialized, so
     * removal is skipped. The TOC manager and subscriptions are torn down either way.
     */
    override fun onDestroy() {
        if (!isInvalidStartState) {
            audiobookPlayer.removeListener(audiobookPlayerListener)
        }
        tocViewManager?.onDestroy()
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Nothing is saved when no position has been stored or restored yet.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        latestStoredPosition?.let { outState.putParcelable("audio_start_position_key", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * With a synced position controller, starting playback is handed to it together with this
     * activity; otherwise the player simply toggles.
     */
    private fun checkPosition() {
        val syncedPositionController = syncedAudioPositionController
        if (syncedPositionController != null) {
            syncedPositionController.play(this, audiobookPlayer)
        } else {
            audiobookPlayer.togglePlay()
        }
    }

    /**
     * Builds all controls from the TOC. It runs from onCreate or from the metadata callback, and
     * each run creates new controllers and replaces click listeners.
     */
    internal fun setupUi(toc: Toc) {
        binding.audiobooksCloseButton.setOnClickListener { finish() }

        setCoverImages(toc)

        binding.audiobooksAuthorLabel.text = toc.info.author
        binding.audiobooksBookTitleLabel.text = toc.info.title

        // The activity is the seek listener, and totalProgressListener receives overall progress
        // for the TOC header.
        audioSeekBarController = AudioSeekBarController(
            binding.audiobooksPositionSeekBar,
            this,
            totalProgressListener,
            binding.audiobooksSeekBarPositionLabel,
            binding.audiobooksSeekBarRemainingLabel,
            binding.audiobooksSeekBarTotalTimeRemainingLabel,
        )

        // Speed selection exists only for audiobooks; a chosen speed is applied through
        // adjustSpeed, which also refreshes the button label.
        if (!isPlayingMusic) {
            binding.audiobooksSpeedButton.visibility = View.VISIBLE
            setSpeedButtonLabels(this)
            speedSelectionPresenter = SpeedSelectionPresenter(LayoutInflater.from(this)) { adjustSpeed(this, it) }

            binding.audiobooksSpeedButton.setOnClickListener {
                speedSelectionPresenter?.openSpeedSelectionDialog(this)
            }
        } else {
            binding.audiobooksSpeedButton.visibility = View.GONE
        }

        // Tapping a TOC entry jumps the player to that entry.
        val onTocEntrySelected: (TocEntry) -> Unit = { entry ->
            Log.debug("Selected TOC entry: $entry")
            audiobookPlayer.selectTocEntry(entry)
        }
        tocViewManager = TocViewManager(binding, onTocEntrySelected)

        // Uses the player's current TOC, not the toc argument.
        audiobookPlayer.toc?.let {
            tocViewManager?.setToc(it)
        }

        // With the flag set and exactly one entry the TOC button is hidden; otherwise it toggles
        // the drawer.
        if (hideTocIfOnlyOneTrack && toc.entries.size == 1) {
            binding.audiobooksTocButton.visibility = View.GONE
        } else {
            binding.audiobooksTocButton.visibility = View.VISIBLE
            binding.audiobooksTocButton.setOnClickListener {
                tocViewManager?.run {
                    // Opening the drawer passes the player's current entry to the manager.
                    when (isDrawerOpen) {
                        true -> closeDrawer()
                        false -> openDrawer(audiobookPlayer.currentTocEntry)
                    }
                }
            }
        }

        // Only when the player reports it can start does the play press go through checkPosition;
        // otherwise it toggles directly.
        binding.audiobooksPlayPauseButton.setOnClickListener {
            if (audiobookPlayer.canStartPlaying) {
                checkPosition()
            } else {
                audiobookPlayer.togglePlay()
            }
        }

        binding.audiobooksRewindButton.setOnClickListener { audiobookPlayer.rewind() }
        binding.audiobooksForwardButton.setOnClickListener { audiobookPlayer.fastForward() }

        binding.audiobooksSkipPreviousButton.setOnClickListener { audiobookPlayer.skipToPrevious() }
        binding.audiobooksSkipNextButton.setOnClickListener { audiobookPlayer.skipToNext() }

        // The sleep timer dialog result goes to setSleepTimerFromUi; colors are applied now and
        // again on each colorsUpdated event below.
        sleepTimerPresenter = SleepTimerPresenter(LayoutInflater.from(this), binding) { setSleepTimerFromUi(this, it) }.apply {
            updateColors()
        }
        binding.audiobooksSleepTimerIconButton.setOnClickListener {
            sleepTimerPresenter?.openSleepTimerDialog(this)
        }

        // Music shows only previous/next buttons. Audiobooks always show rewind/forward and add
        // previous/next only when there is more than one TOC entry, which also picks the wider
        // minimum button width.
        if (isPlayingMusic) {
            binding.audiobooksRewindButton.visibility = View.GONE
            binding.audiobooksForwardButton.visibility = View.GONE
            binding.audiobooksSkipPreviousButton.visibility = View.VISIBLE
            binding.audiobooksSkipNextButton.visibility = View.VISIBLE
            adjustPlayControls(this, hasSkipButtons = false)
        } else {
            binding.audiobooksRewindButton.visibility = View.VISIBLE
            binding.audiobooksForwardButton.visibility = View.VISIBLE

            if (toc.entries.size > 1) {
                binding.audiobooksSkipPreviousButton.visibility = View.VISIBLE
                binding.audiobooksSkipNextButton.visibility = View.VISIBLE
                adjustPlayControls(this, hasSkipButtons = true)
            } else {
                binding.audiobooksSkipPreviousButton.visibility = View.GONE
                binding.audiobooksSkipNextButton.visibility = View.GONE
                adjustPlayControls(this, hasSkipButtons = false)
            }
        }

        // Re-colors the sleep timer controls whenever the app colors change; the subscription
        // lives until onDestroy.
        ColorProvider.colorsUpdated
            .subscribeBy {
                sleepTimerPresenter?.updateColors()
            }
            .disposeIn(disposeBag)

        // Applies the system bar insets as top and bottom padding on the container, a top margin
        // on the TOC header and bottom padding on the TOC list. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsetsCompat ->
            val safeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.container.setPadding(binding.container.paddingLeft, safeInsets.top, binding.container.paddingRight, safeInsets.bottom)
            binding.audiobooksTocHeader.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = safeInsets.top }
            binding.audiobooksTocView.setPadding(
                binding.audiobooksTocView.paddingLeft,
                binding.audiobooksTocView.paddingTop,
                binding.audiobooksTocView.paddingRight,
                safeInsets.bottom,
            )

            windowInsetsCompat
        }
    }

    /**
     * getDimension returns pixels as a float, which is truncated to Int and set as the minimum
     * width of every child of the play controls container.
     */
    private fun adjustPlayControls(activity: AudiobookPlayerActivity, hasSkipButtons: Boolean) {
        val minButtonWidth: Int = (
            if (hasSkipButtons) {
                activity.resources.getDimension(R.dimen.audiobooksPlayControlsMinWidthWithSkipButtons)
            } else {
                activity.resources.getDimension(R.dimen.audiobooksPlayControlsMinWidthDefault)
            }
            ).toInt()
        for (view in activity.binding.audiobooksPlayControlsContainer) {
            view.minimumWidth = minButtonWidth
        }
    }

    /**
     * The label and its accessibility description both show the player's current speed string.
     */
    private fun setSpeedButtonLabels(activity: AudiobookPlayerActivity) {
        activity.binding.audiobooksSpeedButton.text = activity.audiobookPlayer.playbackSpeed.stringValue
        activity.binding.audiobooksSpeedButton.contentDescription = activity.resources.getString(
            R.string.audiobooksSpeedAccessibility,
            activity.audiobookPlayer.playbackSpeed.stringValue,
        )
    }

    /**
     * Applies the speed to the player first, so the label then reads back the new value.
     */
    private fun adjustSpeed(activity: AudiobookPlayerActivity, newSpeed: PlaybackSpeed) {
        activity.audiobookPlayer.setPlaybackSpeed(newSpeed)
        setSpeedButtonLabels(activity)
    }

    /**
     * A null delay cancels the sleep timer; any other value is passed to the player as
     * milliseconds.
     */
    private fun setSleepTimerFromUi(activity: AudiobookPlayerActivity, delayInMillis: Long?): Unit {
        if (delayInMillis == null) {
            Log.debug { "sleep timer cancelled" }
        } else {
            Log.debug { "sleep timer set to $delayInMillis milliseconds" }
        }

        activity.audiobookPlayer.setSleepTimer(delayInMillis)
    }

    /**
     * Sizing needs the container's measured size. If its height is still 0, a global layout
     * listener waits for the first layout with a positive height, removes itself and then sizes
     * the cover.
     */
    private fun adjustCoverBounds(imageSize: IntSize) {
        if (binding.audiobooksCoverContainer.height > 0) {
            adjustBounds(
                imageSize,
                this
            )
        } else {
            val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (binding.audiobooksCoverContainer.height > 0) {
                        binding.audiobooksCoverContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        adjustBounds(
                            imageSize,
                            this@AudiobookPlayerActivity
                        )
                    }
                }
            }
            binding.audiobooksCoverContainer.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Fits the image inside the container, keeping its aspect ratio. For a 1200x600 image in a
     * 1000x800 container, 2.0 > 1.25, so it becomes 1000 wide and 1000/1200*600 = 500 high. For a
     * 600x900 image in a 1000x1000 container, 0.67 < 1.0, so it becomes 1000/900*600 = 666 wide
     * and 1000 high.
     */
    private fun adjustBounds(
        imageSize: IntSize,
        activity: AudiobookPlayerActivity
    ) {
        val imageWidth = imageSize.width
        val imageHeight = imageSize.height
        val containerWidth = activity.binding.audiobooksCoverContainer.width
        val containerHeight = activity.binding.audiobooksCoverContainer.height

        if (imageWidth.toFloat() / imageHeight.toFloat() > containerWidth.toFloat() / containerHeight.toFloat()) {
            activity.binding.audiobooksCoverImage.layoutParams.width = containerWidth
            activity.binding.audiobooksCoverImage.layoutParams.height = (
                containerWidth.toFloat() / imageWidth
                * imageHeight
                ).toInt()
        } else {
            activity.binding.audiobooksCoverImage.layoutParams.width = (
                containerHeight.toFloat() / imageHeight
                * imageWidth
                ).toInt()
            activity.binding.audiobooksCoverImage.layoutParams.height = containerHeight
        }
        // The layout params are changed in place, so a relayout has to be requested for them to
        // take effect.
        activity.binding.audiobooksCoverImage.requestLayout()
    }

    /**
     * The seek bar's progress value is passed to the player unchanged.
     */
    override fun onSeek(progress: Int) {
        audiobookPlayer.seekTo(progress)
    }

    /**
     * Reloads the cover for the current TOC entry; returns null without a TOC.
     */
    internal fun updateCover() =
        audiobookPlayer.toc?.let { toc ->
            setCoverImages(toc)
        }

    /**
     * Duration comes from the metadata and is 0 when the metadata or key is missing. The seek bar
     * also gets the total duration of the entries before and after the current one, so it can show
     * overall progress.
     */
    internal fun updateSeekBarAndProgressBar() {
        val playbackState = audiobookPlayer.playbackState
        val mediaMetadata = audiobookPlayer.mediaMetadata
        val duration = mediaMetadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
        audioSeekBarController?.playbackStateChanged(playbackState, duration, audiobookPlayer.previousTocEntriesDuration, audiobookPlayer.remainingTocEntriesDuration)

        val currentTocEntry = audiobookPlayer.currentTocEntry
        tocViewManager?.updateProgress(playbackState, currentTocEntry)

        val toc = audiobookPlayer.toc
        // False when there is no TOC, because null == 1 is false.
        val hasOneTrackOnly = toc?.entries?.size == 1
        val currentTrackTitle = currentTocEntry?.title
        val audiobookTitle = toc?.info?.title
        // Also true when both titles are null.
        val currentTrackTitleIsSameAsBookTitle = currentTrackTitle == audiobookTitle

        if (hasOneTrackOnly && currentTrackTitleIsSameAsBookTitle && hideTrackTitleIfOnlyTrack) {
            hideTrackTitle(this)
        } else {
            var showTrackTitle = false
            if (currentTocEntry != null && currentTrackTitle != null) {
                // The title is shown only when it survives ifNotNullOrBlank and the entry has an
                // index; every other case falls through to hideTrackTitle.
                val trackTitle = currentTrackTitle.ifNotNullOrBlank()
                val trackIndex = currentTocEntry.index
                if (trackTitle != null && trackIndex != null) {
                    showTrackTitle = true
                    binding.audiobooksTrackTitleLabel.text =
                        if (audiobookPlayer.kind == Kind.MUSIC) {
                            // Music titles are numbered from 1, so entry index 0 is shown as track
                            // 1.
                            resources.getString(R.string.audiobooksTrackTitle, trackIndex.toInt() + 1, trackTitle)
                        } else {
                            trackTitle
                        }
                    binding.audiobooksTrackTitleLabel.visibility = View.VISIBLE
                }
            }
            if (!showTrackTitle) {
                hideTrackTitle(this)
            }
        }
    }

    /**
     * INVISIBLE rather than GONE, so the label keeps its space and the layout does not shift.
     */
    private fun hideTrackTitle(activity: AudiobookPlayerActivity) {
        activity.binding.audiobooksTrackTitleLabel.visibility = View.INVISIBLE
    }

    /**
     * Shows the warning only when the player cannot connect, with a specific text for a missing
     * network and a general error text for every other reason, including null.
     */
    internal fun updateConnectionWarning(canConnect: Boolean, errorReason: PlaybackConnectionMonitor.ErrorReason?) {
        binding.audiobooksNoConnectionContainer.visibility = if (canConnect) {
            View.GONE
        } else {
            binding.audiobooksNoConnectionLabel.text = when (errorReason) {
                PlaybackConnectionMonitor.ErrorReason.NO_NETWORK -> getString(R.string.audiobooksNoConnection)
                PlaybackConnectionMonitor.ErrorReason.NONE,
                PlaybackConnectionMonitor.ErrorReason.NETWORK_ERROR,
                null -> getString(R.string.audiobooksNetworkError)
            }
            View.VISIBLE
        }
    }

    /**
     * Picks the image for the current TOC entry. Success shows it, and any error shows the
     * missing-cover placeholder; the subscription lives until onDestroy.
     */
    private fun setCoverImages(toc: Toc) {
        val coverImageStore = coverImageStore.get() ?: return
        imageFileFromToc(
            coverImageStore,
            toc,
            tocEntry = audiobookPlayer.currentTocEntry,
        ).subscribeBy(
            onSuccess = { showCoverImage(this, it) },
            onError = { showMissingCover(this, it) },
        ).disposeIn(disposeBag)
    }

    /**
     * Also hides the blurred background and gradient so no earlier cover stays visible behind the
     * placeholder.
     */
    private fun showMissingCover(activity: AudiobookPlayerActivity, error: Throwable) {
        activity.binding.audiobooksCoverImage.setImageResource(R.drawable.audiobooks_missing_cover)
        activity.binding.audiobooksBlurredCover.visibility = View.INVISIBLE
        activity.binding.audiobooksCoverGradient.visibility = View.INVISIBLE
    }

    /**
     * The same file is not shown again, so repeated metadata updates do not reload or re-blur the
     * cover.
     */
    private fun showCoverImage(activity: AudiobookPlayerActivity, coverImageFile: CoverImageFile) {
        if (activity.latestCoverImageFile == coverImageFile) {
            return
        } else {
            activity.binding.audiobooksCoverImage.setImageURI(Uri.fromFile(coverImageFile.file))
            activity.adjustCoverBounds(coverImageFile.size)
            activity.setBlurredCover(coverImageFile.file)

            activity.latestCoverImageFile = coverImageFile
        }
    }

    /**
     * The blur result arrives through a callback; a null bitmap leaves the blurred views as they
     * were.
     */
    private fun setBlurredCover(file: File) {
        Blur.blurImage(this, file) { bitmap ->
            bitmap ?: return@blurImage
            binding.audiobooksBlurredCover.visibility = View.VISIBLE
            binding.audiobooksCoverGradient.visibility = View.VISIBLE
            binding.audiobooksBlurredCover.setImageBitmap(bitmap)
        }
    }
}
