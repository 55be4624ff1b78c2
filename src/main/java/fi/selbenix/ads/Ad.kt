package fi.selbenix.ads

import java.io.File

/**
 * An ad that [AdManager] has unpacked: its identifier, the folder of its package (the page is
 * `index.html` there) and the ad service's mraid.js, when there is one.
 */
class Ad internal constructor(
    val identifier: String,
    internal val directory: File,
    internal val mraidFile: File?,
) {
    override fun toString(): String = "Ad(identifier=$identifier, directory=$directory)"
}
