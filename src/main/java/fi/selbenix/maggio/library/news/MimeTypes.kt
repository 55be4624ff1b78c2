package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

/**
 * The MIME type of a file name or URL by its extension (query and fragment ignored);
 * "application/octet-stream" when the extension is unknown.
 */
fun mimeType(fileName: String, mimeTypeMap: MimeTypeMap): String {
    val path = fileName.substringBefore('?').substringBefore('#')
    val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return mimeTypeMap.getMimeTypeFromExtension(extension) ?: "application/octet-stream"
}

@JvmName("mimeTypeOf")
fun String.mimeType(mimeTypeMap: MimeTypeMap): String = mimeType(this, mimeTypeMap)
