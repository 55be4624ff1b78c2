package fi.selbenix.booklibraryui.sharedaudio

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/** The buffering policy of the app's audio players: media3's default buffer sizes, time first. */
fun loadControl(): LoadControl =
    DefaultLoadControl.Builder()
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
