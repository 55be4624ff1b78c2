package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.Provider

/** What the app does to the Editions feature beyond its public surface. */
object MaggioPrivateApi {
    /**
     * Retires the Editions instance in use (its catalogue, downloads and reader), so nothing opens an
     * issue of the account being left; the next app instance makes a new one.
     */
    @JvmStatic
    fun invalidateInstance() {
        Provider.editionsStandalone.set(null)
    }
}
