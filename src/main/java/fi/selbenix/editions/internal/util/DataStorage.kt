package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/** Where the editions data lives, on the storage the user chose. */
object DataStorage {
    /** The root folder of the chosen storage, or null when external storage is not available. */
    private fun storageDir(context: Context, storageOption: StorageOption): File? = when (storageOption) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> context.getExternalFilesDir(null)
    }

    /** The folder of the issue catalogue files. */
    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "issues") }

    /** The catalogue the app reads (issues.json); for several organisations, their feeds merged. */
    @JvmStatic
    fun issuesJsonFile(context: Context, storageOption: StorageOption): File? =
        issuesCacheDir(context, storageOption)?.let { File(it, "issues.json") }

    /** One organisation feed's own catalogue file. */
    @JvmStatic
    fun issuesOrgJsonFile(context: Context, storageOption: StorageOption, feedId: String): File? =
        issuesCacheDir(context, storageOption)?.let { File(File(it, "orgs"), "$feedId.json") }

    /** The folder of the news data (feeds and article files). */
    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "news") }

    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(storageOption: StorageOption, context: Context): Boolean =
        storageOption == StorageOption.EXTERNAL && storageDir(context, storageOption) == null
}
