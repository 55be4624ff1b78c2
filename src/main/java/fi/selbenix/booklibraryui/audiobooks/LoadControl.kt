package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/**
 * Buffering for audio players. Audio is small, so buffering is limited by time rather than by the
 * default byte budget, which video needs.
 */
internal fun loadControl(): LoadControl =
    DefaultLoadControl.Builder()
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
