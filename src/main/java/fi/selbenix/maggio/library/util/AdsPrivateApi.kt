package fi.selbenix.maggio.library.util

import fi.selbenix.ads.AdManager
import java.io.File

/** What the app reads from the ad service beyond its public surface. */
object AdsPrivateApi {
    /** The ad service's mraid.js, injected into article pages; null until it has been downloaded. */
    fun getMraidFile(adManager: AdManager): File? = adManager.getMraidFile()
}
