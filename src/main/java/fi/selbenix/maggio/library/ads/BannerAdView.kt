package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.ads.AdView

/**
 * Holds the view of one banner ad (as made by an ad provider) inside content, e.g. an article page.
 * With [fillsWidth] the ad takes the holder's whole width, otherwise its own. The holder reports
 * each change of its height (pixels) to the height change listener, so the content can make room
 * once the ad has its size.
 */
@SuppressLint("ViewConstructor")
class BannerAdView(
    context: Context,
    private val adView: View,
    fillsWidth: Boolean,
) : FrameLayout(context) {
    private var heightChangeListener: ((height: Int) -> Unit)? = null

    init {
        val width = if (fillsWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        (adView.parent as? ViewGroup)?.removeView(adView)
        addView(adView, LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Listens to height changes; null stops listening. */
    fun setHeightChangeListener(listener: ((height: Int) -> Unit)?) {
        heightChangeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != oldh) {
            heightChangeListener?.invoke(h)
        }
    }

    /** Starts the ad (an ad page runs only while started). */
    fun load() {
        (adView as? AdView)?.didAppear()
    }

    /** Stops and releases the ad; the holder is empty after this. */
    fun dispose() {
        heightChangeListener = null
        (adView as? AdView)?.dispose()
        removeView(adView)
    }
}
