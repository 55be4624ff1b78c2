package fi.selbenix.maggio.library.ads

import android.view.View

/**
 * The banner ad views of one section front, kept by ad slot so a slot scrolled out and back in
 * shows the same ad instead of loading a new one.
 */
class FrontSectionBannerAdStorage {
    private val adViews = LinkedHashMap<String, View>()

    operator fun get(slotKey: String): View? = adViews[slotKey]

    operator fun set(slotKey: String, adView: View) {
        adViews[slotKey] = adView
    }

    /** Every stored ad view. */
    val all: Collection<View>
        get() = adViews.values.toList()

    fun clear() {
        adViews.clear()
    }
}
