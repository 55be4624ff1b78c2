package fi.selbenix.editions.reader.rendering

import fi.selbenix.common.Log

/**
 * Start-up of the edition page renderer. The native renderer is not part of this build (the
 * edition renderer is a stand-in), so there is no library to load.
 */
object IssueRenderingLifecycle {
    @Volatile
    var nativeLibrariesLoaded: Boolean = false
        private set

    @JvmStatic
    fun loadNativeLibraries() {
        if (nativeLibrariesLoaded) return
        Log.debug { "Edition renderer is a stand-in: no native libraries to load" }
        nativeLibrariesLoaded = true
    }
}
