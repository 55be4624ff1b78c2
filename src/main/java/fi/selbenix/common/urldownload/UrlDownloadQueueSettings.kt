package fi.selbenix.common.urldownload

/**
 * Process-wide settings read when a [URLDownloadQueue] builds its Cronet engine.
 */
object UrlDownloadQueueSettings {
    @Volatile
    private var certificatePinningDisabled = false

    /** Whether engines built from now on skip public key pinning (for debugging with a proxy). */
    @JvmStatic
    fun isCertificatePinningDisabled(): Boolean = certificatePinningDisabled

    @JvmStatic
    fun setCertificatePinningDisabled(disabled: Boolean) {
        certificatePinningDisabled = disabled
    }
}
