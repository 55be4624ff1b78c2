package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The app config's `bottom_tab_bar_configuration`: how the library's bottom bar (one item per tab
 * group, or per tab without groups) looks. Every key is optional.
 */
data class BottomTabBarConfiguration(
    @SerializedName("show_labels") val showLabels: Boolean? = null,
    @SerializedName("background_color") val backgroundColor: ColorGroup? = null,
    @SerializedName("selected_color") val selectedColor: ColorGroup? = null,
    @SerializedName("unselected_color") val unselectedColor: ColorGroup? = null,
) {
    companion object {
        /** The bar for a config that does not describe one: labels shown, the theme's colours. */
        @JvmStatic
        fun defaultConfig(): BottomTabBarConfiguration = BottomTabBarConfiguration(showLabels = true)
    }
}
