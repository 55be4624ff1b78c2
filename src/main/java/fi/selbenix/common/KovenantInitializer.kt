package fi.selbenix.common

import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    /** Sets Kovenant up for Android: callbacks on the main thread, work on background threads. */
    @JvmStatic
    fun configureKovenant() {
        startKovenant()
    }
}
