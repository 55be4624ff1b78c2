package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The books library's screen settings from the app config's books_ui_configuration; null when the
 * config has none. A default cover size needs both its width and height.
 */
fun AppConfig.getBooksUiConfiguration(): BookLibraryUiConfiguration? {
    val configuration = booksUiConfiguration ?: return null
    val width = configuration.defaultCoverWidth
    val height = configuration.defaultCoverHeight
    return BookLibraryUiConfiguration(
        defaultCoverSize = if (width != null && height != null) IntSize(width, height) else null,
        showBlurredDetailBackground = configuration.showBlurredDetailBackground,
    )
}

object BooksUtils {
    /** The books library's screen settings of [appConfig]; null without a config or without settings. */
    @JvmStatic
    fun uiConfiguration(appConfig: AppConfig?): BookLibraryUiConfiguration? = appConfig?.getBooksUiConfiguration()
}
