package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.standalone.R

/**
 * How this build is deployed. A preview build (authors previewing content) has the build setting
 * `m_preview_deployment` on (made from `-Dpreview.deployment`, off by default); [Richie.start]
 * reads it.
 */
object LibraryDeployment {
    @JvmStatic
    var isPreview: Boolean = false
        internal set

    internal fun configure(context: Context) {
        isPreview = context.resources.getBoolean(R.bool.m_preview_deployment)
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
