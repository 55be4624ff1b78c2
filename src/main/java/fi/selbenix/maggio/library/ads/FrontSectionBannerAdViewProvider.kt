package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import fi.selbenix.ads.AdView

/**
 * Gives the news list of a section front the views of its banner ads. A view is made once per ad
 * (by [adViewSupplier] from the ad's provider and data; it may give none, e.g. before the list has
 * its size) and kept in [bannerAdStorage]. The ads run only while the section is the page the user
 * sees ([setAdsAreVisible]); [invalidate] drops them for good.
 */
class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewSupplier: (providerId: String, adData: String) -> View?,
    private val bannerAdStorage: FrontSectionBannerAdStorage,
) {
    private var adsAreVisible = false
    private var invalidated = false

    /** The view of the ad [adData] of [providerId], made on first use; null when none can be made. */
    fun adView(providerId: String, adData: String): View? {
        if (invalidated) return null
        val key = "$providerId:$adData"
        bannerAdStorage[key]?.let { return it }
        val view = adViewSupplier(providerId, adData) ?: return null
        bannerAdStorage[key] = view
        updateVisibility(view)
        return view
    }

    fun setAdsAreVisible(visible: Boolean) {
        adsAreVisible = visible
        bannerAdStorage.all.forEach(::updateVisibility)
    }

    /** Stops and drops every ad view; no view is made after this. */
    fun invalidate() {
        invalidated = true
        bannerAdStorage.all.forEach { view ->
            (view as? AdView)?.dispose()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        bannerAdStorage.clear()
    }

    private fun updateVisibility(view: View) {
        val adView = view as? AdView ?: return
        if (adsAreVisible) adView.didAppear() else adView.didDisappear()
    }
}
