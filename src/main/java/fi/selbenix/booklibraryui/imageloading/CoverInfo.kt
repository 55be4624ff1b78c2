package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.common.IntSize
import java.net.URL

/** Where an item's cover image is and its size in pixels (its aspect ratio when shown). */
data class CoverInfo(
    val url: URL?,
    val size: IntSize,
) {
    /** The cover's size scaled to [width], keeping its aspect ratio (square when the size is unknown). */
    fun resizedDimensions(width: Int): IntSize =
        if (size.width <= 0 || size.height <= 0) IntSize(width, width)
        else IntSize(width, (width.toLong() * size.height / size.width).toInt())

    companion object {
        /** No cover: nothing to load, shown as a square placeholder. */
        val empty = CoverInfo(null, IntSize(0, 0))
    }
}
