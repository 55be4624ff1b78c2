package fi.selbenix.common

import java.io.File

object IOUtils {
    /** Deletes the directory with its content; a failure is only logged. */
    @JvmStatic
    fun deleteDirQuietly(directory: File?) {
        if (directory != null && !Helpers.deleteDirectory(directory)) {
            Log.warn("Could not delete $directory")
        }
    }
}
