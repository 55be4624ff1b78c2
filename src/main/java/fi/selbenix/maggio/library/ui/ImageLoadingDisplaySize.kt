package fi.selbenix.maggio.library.ui

import android.content.Context
import fi.selbenix.common.IntSize

/**
 * The display sizes image requests are computed from: the screen of [Context] in the current
 * orientation, in pixels ([displaySize]) or in density-independent points ([displaySizeDP]).
 */
object ImageLoading {
    fun displaySize(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        return IntSize(metrics.widthPixels, metrics.heightPixels)
    }

    fun displaySizeDP(context: Context): IntSize {
        val metrics = context.resources.displayMetrics
        return IntSize((metrics.widthPixels / metrics.density).toInt(), (metrics.heightPixels / metrics.density).toInt())
    }
}
