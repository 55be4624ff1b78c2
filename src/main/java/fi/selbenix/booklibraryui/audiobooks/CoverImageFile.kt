package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.IntSize
import java.io.File

/** A cover image on disk and its pixel size. */
data class CoverImageFile(val file: File, val size: IntSize)
