package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Resolves once the move has finished, or at once when there is no old folder.
 */
fun migrateAssetPackDataIfNeeded(context: Context) : Promise<Unit, Exception> {
    val migrationPromise = deferred<Unit, Exception>()
    // Moves asset packs from the old root folder to the current one, copying if a rename is not possible
    ExecutorPool.fsExecutor.execute {
        val oldAssetPackFolder = AssetPackDownloader.oldAssetPackRootFolder(context)
        if (oldAssetPackFolder.exists()) {
            val assetPackFolder = AssetPackDownloader.assetPackRootFolder(context)
            // renameTo can fail, for example across file systems. The fallback copies the folder
            // and then deletes the old one, so a later run finds nothing to migrate.
            if (!oldAssetPackFolder.renameTo(assetPackFolder)) {
                Helpers.copyDirectory(oldAssetPackFolder, assetPackFolder)
                Helpers.deleteDirectory(oldAssetPackFolder)
            }
        }
        migrationPromise.resolve(Unit)
    }
    return migrationPromise.promise
}
