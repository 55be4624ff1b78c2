package fi.selbenix.booklibraryui.audiobooks

/** Gives the host app's service addresses that the audiobook player needs. */
fun interface ExternalUrlProvider {
    /** The DRM licence server used when a stream names none itself, or null when there is none. */
    fun drmLicenseUrl(): String?
}
