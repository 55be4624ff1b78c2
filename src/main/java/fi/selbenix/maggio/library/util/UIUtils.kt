package fi.selbenix.maggio.library.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.UserProfile

/** Sizes, system bar colours and window insets for the library's screens. */
object UIUtils {
    /** [dp] density-independent pixels in pixels on this device (rounded to the nearest pixel). */
    fun convertDpToPixels(context: Context, dp: Int): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics))

    /**
     * The colour behind a system bar, from the app config: behind the navigation bar ([bottom])
     * the bottom tab bar's background, behind the status bar the top bar's background; the theme's
     * default background when the config has none.
     */
    @ColorInt
    fun systemBarColor(userProfile: UserProfile, context: Context, bottom: Boolean): Int {
        val appConfig = userProfile.appConfig
        val colorGroup = if (bottom) {
            appConfig?.bottomTabBarConfiguration?.backgroundColor
        } else {
            appConfig?.topBarConfig?.backgroundColor
        }
        return (colorGroup ?: ColorGroup.defaultBackground).colorForCurrentTheme(context)
    }

    /**
     * Colours the status bar as the config's top bar ([systemBarColor]), with dark icons on a light
     * colour and light icons on a dark one.
     */
    @Suppress("DEPRECATION")
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        val color = systemBarColor(userProfile, window.context, false)
        window.statusBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /**
     * Calls [onInsets] with the window insets [view] receives and the system bars' part of them,
     * each time they are applied (first when the view is attached). The insets are not consumed, so
     * the view's children still get them.
     */
    fun getSystemBarInsets(view: View, onInsets: (WindowInsetsCompat, Insets) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            onInsets(insets, insets.getInsets(WindowInsetsCompat.Type.systemBars()))
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
