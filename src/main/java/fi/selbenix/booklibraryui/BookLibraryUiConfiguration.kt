package fi.selbenix.booklibraryui

import fi.selbenix.common.IntSize

/**
 * The host app's adjustments to the library screens, given through
 * [BookLibraryController.configureViews]. A null value leaves the library's own default.
 */
data class BookLibraryUiConfiguration(
    /** The size covers are laid out at before their real size is known. */
    val defaultCoverSize: IntSize? = null,
    /** Whether the details screen shows the blurred cover behind its content. */
    val showBlurredDetailBackground: Boolean? = null,
)
