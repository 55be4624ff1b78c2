package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.View
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.MalformedURLException
import java.net.URL

/**
 * The ad views of the ad service ([adManager]) for the news screens (section banners, article
 * ads, swiper ad pages). An ad's data names it and its ad info: `{"id", "ad_info_url", "height"}`
 * (height in dp, the room the ad takes). The view is the ad service's [AdView]; it shows the ad
 * once the ad is loaded into [containerDir] (at once when it already is).
 */
class AdServiceAdViewProvider(
    private val adManager: () -> AdManager,
    private val containerDir: File,
) : AdViewProviderRegistry.AdViewProvider {

    override fun createAdView(context: Context, adData: String, width: Int, height: Int, options: AdViewProviderOptions?): View? {
        val data = try {
            JSONObject(adData)
        } catch (e: JSONException) {
            Log.warn("Ad data is not JSON: $adData")
            return null
        }
        val id = data.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val url = data.optString("ad_info_url").takeIf { it.isNotEmpty() }?.let {
            try {
                URL(it)
            } catch (e: MalformedURLException) {
                Log.warn("Ad info address is not valid: $it")
                null
            }
        } ?: return null
        val manager = adManager()
        val view = AdView(context)
        view.minimumHeight = Helpers.convertDpToPixels(context, data.optInt("height", height).toFloat()).toInt()
        manager.getAd(id, containerDir)?.let {
            view.configure(it, null)
            return view
        }
        manager.addPersistentListener(object : AdManager.PersistentListener() {
            override fun onLoaded(identifier: String, containerDir: File) {
                if (identifier != id || containerDir != this@AdServiceAdViewProvider.containerDir) return
                manager.removePersistentListener(this)
                manager.getAd(id, containerDir)?.let { view.configure(it, null) }
            }

            override fun onLoadFailed(identifier: String, containerDir: File) {
                if (identifier != id || containerDir != this@AdServiceAdViewProvider.containerDir) return
                manager.removePersistentListener(this)
                Log.warn("Ad $id could not be loaded")
            }
        })
        manager.loadAd(id, url, 1, containerDir)
        return view
    }

    companion object {
        /** The name the feeds and articles give the ad service's ads ("provider" of an ad slot). */
        const val PROVIDER_ID = "ad-service"
    }
}
