/*
 * Places native ads inside an article's web view and keeps them in step with the page's script.
 * insertAds reads the slot list from a JSON message, asks the registry for an ad view per usable
 * slot, adds each wrapped view to the web view while it is hidden, and reports its size back to
 * the page once it has a height. placeAd takes the page's coordinates for one slot, finds the
 * matching view in the ads map, moves it there and shows it. removeAds disposes and detaches the
 * views the map holds and empties it, so the map is the shared record linking the three calls.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.AbsoluteLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.BannerAdView
import org.json.JSONObject

/**
 * Handles ads inserting to the articles' WebViews.
 */
class NativeAdWebViewBridge(private val mraidWebViewWrapper: MraidWebViewWrapper) {
    /**
     * Passed into the options of each ad view created by insertAds, so it must be set before that
     * call to reach those ads; changing it later does not affect views already made.
     */
    var shareLinkUrl: String? = null

    /**
     * Keyed by the slot's provider, adData and raw slot JSON; placeAd rebuilds a key from the same
     * values, so a view is found only when the page sends back the same slot contents it gave to
     * insertAds.
     */
    private val ads = mutableMapOf<ArticleBannerAd, BannerAdView>()

    /**
     * Read anew on each access, so while the async provider is unavailable it is null and
     * insertAds makes no ads.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    fun removeAds() {
        // Only views recorded in the map are disposed and detached from the web view.
        ads.values.forEach {
            it.dispose()
            mraidWebViewWrapper.webView.removeView(it)
        }
        ads.clear()
    }

    fun insertAds(json: JSONObject) {
        // Without a slots array nothing happens; a slot lacking an adData object or a non-blank
        // provider is skipped on its own.
        val slots = json.optJSONArray("slots") ?: return
        val context = mraidWebViewWrapper.webView.context

        val insertAds = mutableListOf<ArticleBannerAd>()
        for (index in 0 until slots.length()) {
            val slot = slots.optJSONObject(index) ?: continue
            val adData = slot.optJSONObject("adData")?.toString() ?: continue
            val provider = slot.optString("provider").ifNotNullOrBlank() ?: continue
            insertAds.add(ArticleBannerAd(provider, adData, slot.toString()))
        }

        for (ad in insertAds) {
            // The registry is looked up per ad; when it is absent, or returns no view for the
            // provider, that slot gets no view and nothing is added to the map.
            val registry = adViewProviderRegistry ?: continue
            val adView =
                registry.createAdView(
                    ad.provider,
                    ad.adData,
                    mraidWebViewWrapper.webView.height,
                    mraidWebViewWrapper.webView.width,
                    AdViewProviderOptions(shareLinkUrl),
                ) ?: continue

            val bannerAdView = BannerAdView(mraidWebViewWrapper.webView.context, adView, false)

            // Listen to the height changes until the ad gets some size,
            // then report the loaded size back to the JS side.
            bannerAdView.setHeightChangeListener { height ->
                if (height > 0) {
                    bannerAdView.setHeightChangeListener(null)
                }
                val w = Helpers.convertPixelsToDp(context, bannerAdView.width).toInt()
                val h = Helpers.convertPixelsToDp(context, height).toInt()
                // The slot's own JSON is sent back verbatim so the page can tell which slot
                // loaded, along with its size in dp.
                val js = "richie.sdk.newsArticleAdWasLoaded(${ad.json}, { \"w\": $w, \"h\": $h })"
                mraidWebViewWrapper.evaluateJavascript(js)
                Log.verbose { "Loaded ad with size ($w, $h): $ad" }
            }

            // Stored before loading so placeAd and removeAds can reach the view even if loading
            // never finishes.
            ads[ad] = bannerAdView
            mraidWebViewWrapper.webView.addView(bannerAdView)
            bannerAdView.load()
            // Stays hidden until placeAd positions it
            bannerAdView.visibility = View.INVISIBLE
        }
    }

    /**
     * Each required part of the message is checked in turn; the first missing one logs a warning
     * and ends the call with the ad left as it was.
     */
    fun placeAd(json: JSONObject) {
        val coordinates = json.optJSONObject("coordinates")
        if (coordinates == null) {
            Log.warn { "No coordinates found in json: $json" }
            return
        }

        val x =
            try {
                // getDouble throws when x is absent or not numeric; the catch turns that into null
                // so both cases end in the same warning below.
                coordinates.getDouble("x")
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
        if (x == null) {
            Log.warn { "No x coordinate found in json: $coordinates" }
            return
        }

        val y =
            try {
                coordinates.getDouble("y")
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
        if (y == null) {
            Log.warn { "No y coordinate found in json: $coordinates" }
            return
        }

        val slot = json.optJSONObject("slot")
        if (slot == null) {
            Log.warn { "No slot found in json: $json" }
            return
        }

        val adData = slot.optJSONObject("adData")?.toString()
        if (adData == null) {
            Log.warn { "No adData found in json: $slot" }
            return
        }

        val provider = slot.optString("provider").ifNotNullOrBlank()
        if (provider == null) {
            Log.warn { "No provider found in json: $slot" }
            return
        }

        val ad = ArticleBannerAd(provider, adData, slot.toString())
        val bannerAdView = ads[ad]
        if (bannerAdView == null) {
            Log.warn { "No adView found for ad: $ad" }
            return
        }

        val context = mraidWebViewWrapper.webView.context
        // The page gives coordinates in dp and they are converted to pixels for the layout, the
        // reverse of the size report in insertAds.
        val xPixels = Helpers.convertDpToPixels(context, x.toFloat()).toInt()
        val yPixels = Helpers.convertDpToPixels(context, y.toFloat()).toInt()

        Log.verbose { "Placing ad at ($xPixels, $yPixels): $ad" }
        try {
            @Suppress("DEPRECATION")
            val params = bannerAdView.layoutParams as AbsoluteLayout.LayoutParams
            params.x = xPixels
            params.y = yPixels
            // Reassigning the params makes the view lay itself out again at the new position.
            bannerAdView.layoutParams = params
            bannerAdView.visibility = View.VISIBLE
        } catch (t: Throwable) {
            Log.warn(t)
        }
    }
}
