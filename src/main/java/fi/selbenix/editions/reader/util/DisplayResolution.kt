package fi.selbenix.editions.reader.util

import android.content.Context
import android.view.Display

/** The pixel size and density of [display], as the resources of [context] give them. */
class DisplayResolution(display: Display, context: Context) {
    val displayId: Int = display.displayId
    val widthPixels: Int = context.resources.displayMetrics.widthPixels
    val heightPixels: Int = context.resources.displayMetrics.heightPixels
    val density: Float = context.resources.displayMetrics.density
}
