package fi.selbenix.maggio.library.books

/**
 * The insets (pixels) that library content keeps clear of: the system bars', with the bottom
 * extended by whatever playback UI (the audio miniplayer) sits at the bottom while audio plays.
 */
data class ExtendedPlaybackDependentInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
