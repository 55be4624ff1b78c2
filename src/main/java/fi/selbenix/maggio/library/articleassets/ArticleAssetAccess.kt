package fi.selbenix.maggio.library.articleassets

import java.io.File

/**
 * The app assets articles may load (styles, scripts, fonts of the asset pack), looked up in the
 * assets folder [assetsDirProvider] gives at each call (null while there is no asset pack).
 */
class ArticleAssetAccess(private val assetsDirProvider: () -> String?) {
    /** The asset file at [path] inside the assets folder, or null when it is missing or outside. */
    fun asset(path: String): File? {
        val assetsDir = File(assetsDirProvider() ?: return null)
        val file = File(assetsDir, path.trimStart('/'))
        if (!file.canonicalPath.startsWith(assetsDir.canonicalPath + File.separator)) return null
        return file.takeIf { it.isFile }
    }
}
