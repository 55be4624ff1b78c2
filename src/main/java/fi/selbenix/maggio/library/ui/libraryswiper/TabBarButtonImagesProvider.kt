package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The icons of the top bar's tool buttons (the platform's menu icons). As the config describes, a
 * button shows only when its own config object is present, so only the buttons that [config]
 * configures get an icon; the caller tints them with the configured colours.
 */
class TabBarButtonImagesProvider(private val config: TopBarConfig?) {

    /** The icon of the plain button [buttonId]; null for a toggle, an unknown or an unconfigured id. */
    fun drawableForButtonId(buttonId: String): Drawable? {
        if (!isConfigured(buttonId)) return null
        val iconId = when (buttonId) {
            TopBarButtonIds.SEARCH -> android.R.drawable.ic_menu_search
            TopBarButtonIds.NOTIFICATIONS -> android.R.drawable.ic_popup_reminder
            TopBarButtonIds.SETTINGS -> android.R.drawable.ic_menu_preferences
            TopBarButtonIds.SHARE -> android.R.drawable.ic_menu_share
            TopBarButtonIds.DOWNLOADS -> android.R.drawable.stat_sys_download_done
            else -> return null
        }
        return ResourcesCompat.getDrawable(Resources.getSystem(), iconId, null)
    }

    /** The icon of the toggle button [buttonId] in the state [selected]; null for another id. */
    fun drawableForToggleButtonId(buttonId: String, selected: Boolean, resources: Resources): Drawable? {
        if (!isConfigured(buttonId)) return null
        val iconId = when (buttonId) {
            TopBarButtonIds.BOOKMARK -> if (selected) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
            else -> return null
        }
        return ResourcesCompat.getDrawable(resources, iconId, null)
    }

    private fun isConfigured(buttonId: String): Boolean {
        val config = config ?: return false
        return when (buttonId) {
            TopBarButtonIds.SEARCH -> config.searchConfig != null
            TopBarButtonIds.NOTIFICATIONS -> config.notificationsConfig != null
            TopBarButtonIds.SETTINGS -> config.settingsConfig != null
            TopBarButtonIds.SHARE -> config.shareArticleConfig != null
            TopBarButtonIds.DOWNLOADS -> config.downloadsConfig != null
            TopBarButtonIds.BOOKMARK -> config.bookmarkConfig != null
            else -> false
        }
    }
}
