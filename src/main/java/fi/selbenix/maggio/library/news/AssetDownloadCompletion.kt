/*
 * Turns a boolean completion callback into a Kovenant deferred outcome: true resolves it with
 * Unit, false rejects it with an exception.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Deferred

internal class AssetDownloadCompletion(
    private val assetDownload: Deferred<Unit, Exception>,

) : (Boolean) -> Unit{

    override fun invoke(success: Boolean) {
        if (success) {
            assetDownload.resolve(Unit)
        } else {
            assetDownload.reject(Exception("Asset download failed"))
        }
    }
}
