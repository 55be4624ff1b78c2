package fi.selbenix.maggio.library.assetpacks

import java.io.File

/** Read access to the files of the asset pack in use. */
class AssetPackProvider(private val source: AssetPackSource) {
    val assetPack: AssetPack?
        get() = source.assetPack

    val hasAssetPack: Boolean
        get() = source.assetPack != null

    /** A file of the current pack, or null when there is no pack or no such file. */
    fun getFile(relativePath: String): File? = source.assetPack?.getFile(relativePath)
}
