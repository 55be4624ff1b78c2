/*
 * Extension helpers for the audiobook player binding. They set the play/pause icon and skip-button
 * enablement from a playback state, fit the cover into its container over a blurred backdrop, and
 * set the speed button's label and tint. setCoverImages changes views only when the loaded cover
 * differs from the one passed in, so callers feed back its return value.
 */
package fi.selbenix.booklibraryui.sharedaudio

import android.annotation.SuppressLint
import android.content.res.Resources
import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewTreeObserver
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Blur
import fi.selbenix.booklibraryui.audiobooks.CoverImageFile
import fi.selbenix.booklibraryui.audiobooks.CoverImageStore
import fi.selbenix.booklibraryui.audiobooks.PlaybackSpeed
import fi.selbenix.booklibraryui.audiobooks.PlaybackSpeedProvider
import fi.selbenix.booklibraryui.audiobooks.imageFile
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.setDrawableTintColorFromInt
import fi.selbenix.common.rx.valueResult
import java.io.File
import java.net.URL

private fun ActivityAudiobookPlayerBinding.adjustCoverBounds(
    size: IntSize
) {
    if (audiobooksCoverContainer.height <= 0) {
        // The container has not been laid out yet; wait for a layout pass with a real height.
        val observerHolder = object {
            // The holder lets the listener remove itself, because a lambda cannot refer to its own
            // instance.
            var listener: ViewTreeObserver.OnGlobalLayoutListener? = null
        }
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (audiobooksCoverContainer.height > 0) {
                // Removing the listener at the first non-zero height makes the resize run once
                // rather than on every later layout pass.
                audiobooksCoverContainer.viewTreeObserver.removeOnGlobalLayoutListener(observerHolder.listener)
                adjustBounds(size)
            }
        }
        observerHolder.listener = listener
        audiobooksCoverContainer.viewTreeObserver.addOnGlobalLayoutListener(listener)
    } else {
        adjustBounds(size)
    }
}

/**
 * Scales the image to fit the container while keeping its aspect ratio. For example, a 400x600
 * image in a 300x300 container has a ratio of 0.67, which is below 1.0, so its height becomes 300
 * and its width 300/600*400 = 200.
 */
private fun ActivityAudiobookPlayerBinding.adjustBounds(size: IntSize) {
    val imageWidth = size.width
    val imageHeight = size.height
    val widthMax = audiobooksCoverContainer.width
    val heightMax = audiobooksCoverContainer.height

    val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()
    val maxRatio = widthMax.toFloat() / heightMax.toFloat()
    if (imageRatio > maxRatio) {
        audiobooksCoverImage.layoutParams.width = widthMax
        audiobooksCoverImage.layoutParams.height = (widthMax.toFloat() / imageWidth.toFloat() * imageHeight.toFloat()).toInt()
    } else {
        audiobooksCoverImage.layoutParams.width = (heightMax.toFloat() / imageHeight.toFloat() * imageWidth.toFloat()).toInt()
        audiobooksCoverImage.layoutParams.height = heightMax
    }
    audiobooksCoverImage.requestLayout()
}

/**
 * The lint check is suppressed because the when handles only some STATE_ constants and sends all
 * others to else.
 */
@SuppressLint("SwitchIntDef")
fun ActivityAudiobookPlayerBinding.adjustPlaybackButtonStates(state: Int?) {
    when (state) {
        PlaybackStateCompat.STATE_PLAYING -> {
            Log.verbose { "Playing, enabling skip buttons" }
            audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_pause)
            audiobooksRewindButton.isEnabled = true
            audiobooksForwardButton.isEnabled = true
        }

        PlaybackStateCompat.STATE_ERROR -> {
            Log.verbose { "Error, disabling skip buttons but enabling play" }
            audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play)
            audiobooksRewindButton.isEnabled = false
            audiobooksForwardButton.isEnabled = false
        }

        // While buffering or connecting, or with no known state, the play/pause icon is left as it
        // is and only the skip buttons are disabled.
        PlaybackStateCompat.STATE_BUFFERING,
        PlaybackStateCompat.STATE_CONNECTING,
        null -> {
            Log.verbose { "Disabling skip buttons, let the play button be what it is: state $state" }
            audiobooksRewindButton.isEnabled = false
            audiobooksForwardButton.isEnabled = false
        }

        else -> {
            // All other states, such as paused or stopped, show the play icon with skipping
            // enabled.
            Log.verbose { "Enabling skip buttons: state $state" }
            audiobooksPlayPauseButton.setImageResource(R.drawable.audiobooks_play)
            audiobooksRewindButton.isEnabled = true
            audiobooksForwardButton.isEnabled = true
        }
    }
}

private fun ActivityAudiobookPlayerBinding.setBlurredCover(file: File) {
    val context = this.root.context
    // Blur returns the bitmap through a callback; if it is null, the backdrop views keep their
    // current visibility.
    Blur.blurImage(context, file) { bitmap ->
        if (bitmap != null) {
            audiobooksBlurredCover.visibility = View.VISIBLE
            audiobooksCoverGradient.visibility = View.VISIBLE
            audiobooksBlurredCover.setImageBitmap(bitmap)
        }
    }
}

suspend fun ActivityAudiobookPlayerBinding.setCoverImages(
    imageStoreProvider: CoverImageStore,
    coverImageFileURL: URL,
    coverImageURL: URL,
    coverImageFile: CoverImageFile?,
): CoverImageFile? {
    // A failed lookup becomes null through getOrNull and takes the missing-cover branch.
    val result = imageFile(imageStoreProvider, coverImageFileURL, coverImageURL).valueResult().getOrNull()
    if (result != null) {
        // If the result equals the cover already shown, no views are touched and the same value is
        // returned.
        return if (coverImageFile != result) {
            audiobooksCoverImage.setImageURI(Uri.fromFile(result.file))
            adjustCoverBounds(result.size)
            setBlurredCover(result.file)
            result
        } else {
            result
        }
    } else {
        // With no cover, the placeholder is shown, the backdrop is hidden and null is returned, so
        // any later cover will differ and be applied.
        audiobooksCoverImage.setImageResource(R.drawable.audiobooks_missing_cover)
        audiobooksBlurredCover.visibility = View.INVISIBLE
        audiobooksCoverGradient.visibility = View.INVISIBLE
        return null
    }
}

/**
 * The default speed shows an empty label in the main tint, and any other speed shows its value in
 * the accent tint. The accessibility text always includes the speed.
 */
fun ActivityAudiobookPlayerBinding.updateSpeedButton(
    resources: Resources,
    speed: PlaybackSpeed,
    valueProvider: DataBindingValueProvider.Colors
) {
    audiobooksSpeedButton.contentDescription = resources.getString(R.string.audiobooksSpeedAccessibility, speed.stringValue)
    audiobooksSpeedButton.text = if (speed != PlaybackSpeedProvider.default) speed.stringValue else ""
    val tint =
        if (speed == PlaybackSpeedProvider.default) valueProvider.playerMainTintColor else valueProvider.playerAccentTintColor
    audiobooksSpeedButton.setDrawableTintColorFromInt(tint)
}
