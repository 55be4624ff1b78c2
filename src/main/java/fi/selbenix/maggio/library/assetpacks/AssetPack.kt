package fi.selbenix.maggio.library.assetpacks

import java.io.File

/** A downloaded asset pack: the files of its manifest, under [assetsDir]. */
class AssetPack(val manifestUrl: String, private val filesDir: File) {
    /** The folder the pack's files are in, as a path. */
    val assetsDir: String
        get() = filesDir.absolutePath

    /** The path of a file of the pack, or null when the pack has no such file. */
    fun getFilePath(relativePath: String): String? {
        val file = File(filesDir, relativePath)
        // Only files inside the pack's folder are served.
        if (!file.canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) return null
        return file.takeIf { it.isFile }?.absolutePath
    }

    fun getFile(relativePath: String): File? = getFilePath(relativePath)?.let { File(it) }
}
