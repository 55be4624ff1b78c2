package fi.selbenix.maggio.library

import android.content.Context
import android.content.pm.PackageManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

/**
 * How this build is deployed. A preview build (authors previewing content) is marked with the
 * manifest meta-data [PREVIEW_META_DATA]; [Richie.start] reads it.
 */
object LibraryDeployment {
    const val PREVIEW_META_DATA = "fi.selbenix.maggio.library.PREVIEW"

    @JvmStatic
    var isPreview: Boolean = false
        private set

    internal fun configure(context: Context) {
        isPreview = try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getBoolean(PREVIEW_META_DATA, false) ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** In debug mode a failed assertion is logged as an error where it happened. */
    @JvmStatic
    fun setAssertDebugMode() {
        if (DebugMode.isEnabled) {
            Assertions.setAssertionCallback { error ->
                Log.error("Assertion failed", error)
                Librarian.reportError("Assertion failure", error)
            }
        }
    }
}
