package fi.selbenix.maggio.library.ads

import android.app.Activity
import android.content.Context
import android.view.View
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Log
import java.lang.ref.WeakReference

/**
 * The ad views of the library screens. Ad views are made with the context of the library activity
 * on screen, which the activity sets when it is created and clears when it is destroyed. Each ad
 * provider named by the feeds and articles ("provider" of an ad slot) makes its views through the
 * [AdViewProvider] registered under its name.
 */
class AdViewProviderRegistry {
    /** Makes the view of one ad of an ad provider; null when it cannot show that ad. */
    fun interface AdViewProvider {
        fun createAdView(context: Context, adData: String, width: Int, height: Int, options: AdViewProviderOptions?): View?
    }

    private var activity: WeakReference<Activity>? = null
    private var context: WeakReference<Context>? = null
    private val providers = HashMap<String, AdViewProvider>()

    /** The context ad views are made with now; null while no library activity is on screen. */
    val currentContext: Context?
        get() = context?.get()

    /**
     * Sets the context of [activity]'s ad views; null clears it, but only while [activity] is the
     * one registered, so a late clear of an old activity keeps a newer one's context.
     */
    fun updateContext(activity: Activity, context: Context?) {
        if (context != null) {
            this.activity = WeakReference(activity)
            this.context = WeakReference(context)
        } else if (this.activity?.get() === activity) {
            this.activity = null
            this.context = null
        }
    }

    /** Makes [provider] the maker of the ads of the ad provider [providerId]. */
    fun register(providerId: String, provider: AdViewProvider) {
        synchronized(providers) { providers[providerId] = provider }
    }

    /**
     * The view of the ad [adData] of the ad provider [providerId], [width] x [height] in size, made
     * with the current context. Null while no library activity is on screen, for an ad provider
     * nobody registered, or when the provider cannot show the ad.
     */
    fun createAdView(providerId: String, adData: String, width: Int, height: Int, options: AdViewProviderOptions?): View? {
        val context = currentContext ?: return null
        val provider = synchronized(providers) { providers[providerId] } ?: run {
            Log.warn("No ad view provider registered for '$providerId'")
            return null
        }
        return provider.createAdView(context, adData, width, height, options)
    }
}
