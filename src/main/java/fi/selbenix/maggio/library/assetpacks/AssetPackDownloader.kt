package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Downloads the asset pack a manifest URL names (with richiefetch) into its own folder under
 * [assetPackRootFolder] and makes it the pack in use. A pack downloaded completely before stays
 * usable when a later download of it fails.
 */
class AssetPackDownloader(
    context: Context,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource,
) {
    private val rootFolder = assetPackRootFolder(context)

    /**
     * Makes the pack of [manifestUrl] the one in use, downloading what is missing. With no URL
     * there is no pack, which is a success. False when the pack could not be had.
     */
    suspend fun downloadAssetPack(manifestUrl: String?): Boolean {
        if (manifestUrl == null) {
            assetPackSource.assetPack = null
            return true
        }
        val packFolder = File(rootFolder, folderName(manifestUrl))
        val filesFolder = File(packFolder, "files")
        val completeMarker = File(packFolder, COMPLETE_MARKER)
        withContext(CoroutineContexts.fs) { filesFolder.mkdirs() }

        val success = download(manifestUrl, File(packFolder, "manifest.json"), filesFolder)
        if (success) {
            withContext(CoroutineContexts.fs) { completeMarker.createNewFile() }
        }
        val usable = success || withContext(CoroutineContexts.fs) { completeMarker.exists() }
        if (usable) {
            assetPackSource.assetPack = AssetPack(manifestUrl, filesFolder)
        } else {
            Log.warn { "Asset pack $manifestUrl could not be downloaded" }
        }
        return usable
    }

    /**
     * Makes the pack of [manifestUrl] the one in use when it was downloaded completely before,
     * without the network. False when there is no such pack.
     */
    suspend fun useDownloadedAssetPack(manifestUrl: String?): Boolean {
        if (manifestUrl == null) {
            assetPackSource.assetPack = null
            return true
        }
        val packFolder = File(rootFolder, folderName(manifestUrl))
        val complete = withContext(CoroutineContexts.fs) { File(packFolder, COMPLETE_MARKER).exists() }
        if (complete) {
            assetPackSource.assetPack = AssetPack(manifestUrl, File(packFolder, "files"))
        }
        return complete
    }

    private suspend fun download(manifestUrl: String, manifestFile: File, filesFolder: File): Boolean =
        suspendCancellableCoroutine { continuation ->
            val delegate = object : Download.DownloadDelegate {
                override fun onDownloadFail(aDownload: Download, aException: Exception?) {
                    Log.warn("Asset pack download failed: $manifestUrl", aException)
                    if (continuation.isActive) continuation.resume(false)
                }

                override fun onDownloadSuccess(aDownload: Download) {
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onDownloadProgress(aDownload: Download, aBytesDownloaded: Long, aTotalBytes: Long) = Unit

                override fun onFileDownloadedToRelativePath(aDownload: Download, aRelativePath: String) = Unit
            }
            val download = fetch.startDownloadingManifest(
                manifestUrl,
                manifestFile.absolutePath,
                filesFolder.absolutePath,
                delegate
            )
            if (download == null) {
                continuation.resume(false)
            } else {
                continuation.invokeOnCancellation { download.cancel() }
            }
        }

    companion object {
        private const val COMPLETE_MARKER = ".complete"

        /** Where asset packs are kept. */
        @JvmStatic
        fun assetPackRootFolder(context: Context): File = File(context.filesDir, "assetpacks")

        /** Where earlier versions kept asset packs (the cache, which the system may clear). */
        @JvmStatic
        fun oldAssetPackRootFolder(context: Context): File = File(context.cacheDir, "assetpacks")

        private fun folderName(manifestUrl: String): String =
            MessageDigest.getInstance("SHA-1").digest(manifestUrl.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
