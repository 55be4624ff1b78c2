package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.io.File

/**
 * Keeps one cover image per edition in [directory], as the downloaded bytes, in a file named by
 * the edition id. Disk work: call off the main thread.
 */
class EditionsCoverCache(private val directory: File) {
    private fun fileFor(edition: Edition) = File(directory, edition.id.toString())

    fun coverBytesForEdition(edition: Edition): ByteArray? =
        fileFor(edition).takeIf { it.isFile }?.let { file -> runCatching { file.readBytes() }.getOrNull() }

    fun coverForEdition(edition: Edition): Bitmap? =
        fileFor(edition).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }

    /** The pixel size of the cached cover, read from its header, or null when none is cached. */
    fun coverSizeForEdition(edition: Edition): IntSize? {
        val file = fileFor(edition).takeIf { it.isFile } ?: return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return if (options.outWidth > 0 && options.outHeight > 0) IntSize(options.outWidth, options.outHeight) else null
    }

    fun saveCoverForEdition(edition: Edition, bytes: ByteArray) {
        Helpers.saveBytesToDisk(fileFor(edition), bytes)
    }
}
