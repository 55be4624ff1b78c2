/*
 * Finds the display a context shows on, choosing the call by API level, and loads drawables
 * through ResourcesCompat with no theme.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Display
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

/** The display the context shows on, or null when it has none. */
fun display(context: Context): Display? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            context.display
        } catch (e: UnsupportedOperationException) {
            // On R and later, a context with no display, such as the application context, throws
            // here; it yields null instead.
            null
        }
    } else {
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
    }

fun getDrawableCompat(resources: Resources, @DrawableRes id: Int): Drawable? =
    ResourcesCompat.getDrawable(resources, id, null)
