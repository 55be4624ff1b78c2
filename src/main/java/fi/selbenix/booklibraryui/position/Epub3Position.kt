package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.epub3.Epub3Locator

data class Epub3Position(
    val data: String
) {
    /**
     * Kept out of the constructor, so equals, hashCode and copy use only data.
     */
    private var _locator: Epub3Locator? = null

    /**
     * The locator is lazily parsed when first requested and then cached in here
     */
    val locator: Epub3Locator
        get() = _locator ?: Epub3Locator.from(data).also {
            _locator = it
        }

    companion object {
        fun fromLocator(locator: Epub3Locator): Epub3Position? {
            // Returns null when the locator has no json.
            return locator.json?.let { Epub3Position(it) }
        }
    }
}
