package fi.selbenix.booklibraryui.feed

/**
 * How an audio asset is delivered: a plain MP3 file, or a DASH manifest reached through a playback URL.
 * The content JSON gives the ordinal ("audio_format"), so the order is part of the format.
 */
enum class AudioFormat {
    MP3,
    DASH,
}
