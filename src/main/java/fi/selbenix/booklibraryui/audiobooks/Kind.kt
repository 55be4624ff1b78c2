package fi.selbenix.booklibraryui.audiobooks

/**
 * What an audio item in the player is: an audiobook, music (albums and playlists: no position sync,
 * no speed control) or a podcast.
 */
enum class Kind {
    AUDIOBOOK,
    MUSIC,
    PODCAST,
}
