package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.frontSectionButtons

/**
 * The app logo of the top bar, from the asset pack in use: [LOGO_FILE], and the narrower
 * [LOGO_WITH_BUTTONS_FILE] for a bar that also holds tool buttons. Null when the pack (or the
 * file) is missing. [config] is the bar the logo goes in (null: a bar without tool buttons).
 */
class AppLogoProvider(private val config: TopBarConfig? = null) {
    /** The full logo. */
    val appLogoDrawable: Drawable?
        get() = drawableFromAssetPack(LOGO_FILE)

    /**
     * The logo for the bar of [config]: the narrower one when that bar shows tool buttons and the
     * pack has it, else the full logo.
     */
    val appLogoDrawableForTopBarWithButtons: Drawable?
        get() {
            if (frontSectionButtons(config).isNotEmpty()) {
                drawableFromAssetPack(LOGO_WITH_BUTTONS_FILE)?.let { return it }
            }
            return appLogoDrawable
        }

    private fun drawableFromAssetPack(fileName: String): Drawable? {
        val path = AssetPackHolder.assetPack?.getFilePath(fileName) ?: return null
        return Drawable.createFromPath(path)
    }

    companion object {
        const val LOGO_FILE = "app_logo.png"
        const val LOGO_WITH_BUTTONS_FILE = "app_logo_with_buttons.png"
    }
}
