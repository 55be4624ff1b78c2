package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonIds

/**
 * The app config's `top_bar_config`: the library's top bar (title or logo, the tool buttons and
 * their colours and sizes). A button shows only when its own config object is present. Every key
 * is optional; sizes are in dp.
 */
data class TopBarConfig(
    @SerializedName("background_color") val backgroundColor: ColorGroup? = null,
    @SerializedName("back_button_color") val backButtonColor: ColorGroup? = null,
    @SerializedName("title") val titleConfig: TitleConfig? = null,
    @SerializedName("logo_width") val logoWidth: Double? = null,
    @SerializedName("logo_bar_height") val logoBarHeight: Double? = null,
    @SerializedName("logo_bar_button_alignment") val logoBarButtonAlignment: TopBarButtonAlignment? = null,
    @SerializedName("button_width") val buttonWidth: Double? = null,
    @SerializedName("button_spacing") val buttonSpacing: Double? = null,
    @SerializedName("settings") val settingsConfig: ButtonConfig? = null,
    @SerializedName("notifications") val notificationsConfig: ButtonConfig? = null,
    @SerializedName("search") val searchConfig: SearchConfig? = null,
    @SerializedName("downloads") val downloadsConfig: ButtonConfig? = null,
    @SerializedName("share_article") val shareArticleConfig: ButtonConfig? = null,
    @SerializedName("bookmark") val bookmarkConfig: ToggleButtonConfig? = null,
) {
    /** The title text: font name, size (sp) and colour. */
    data class TitleConfig(
        @SerializedName("font") val font: String? = null,
        @SerializedName("size") val size: Int = 17,
        @SerializedName("color") val colorGroup: ColorGroup = ColorGroup.defaultForeground,
    )

    /** A tool button; [colorGroup] tints its icon. */
    data class ButtonConfig(
        @SerializedName("color") val colorGroup: ColorGroup? = null,
    )

    /** The search button and the URL template of the news search. */
    data class SearchConfig(
        @SerializedName("color") val searchColorGroup: ColorGroup? = null,
        @SerializedName("search_base_url_template") val searchBaseUrlTemplate: String? = null,
    )

    /** A two-state button (bookmark): one look per state. */
    data class ToggleButtonConfig(
        @SerializedName("selected") val selected: ButtonConfig? = null,
        @SerializedName("unselected") val unselected: ButtonConfig? = null,
    )

    companion object {
        /** The bar when the config has none: the theme's colours, no tool buttons. */
        @JvmField
        val defaultConfig = TopBarConfig()
    }
}

/** The tool buttons a section front's bar shows: those the config configures, in bar order. */
fun frontSectionButtons(config: TopBarConfig?): List<String> {
    if (config == null) return emptyList()
    val buttons = mutableListOf<String>()
    if (config.searchConfig != null) buttons.add(TopBarButtonIds.SEARCH)
    if (config.notificationsConfig != null) buttons.add(TopBarButtonIds.NOTIFICATIONS)
    if (config.settingsConfig != null) buttons.add(TopBarButtonIds.SETTINGS)
    return buttons
}

/** Vertical place of the tool buttons in a logo bar taller than the buttons. */
enum class TopBarButtonAlignment {
    @SerializedName("top") TOP,
    @SerializedName("center") CENTER,
    @SerializedName("bottom") BOTTOM,
}

/** Where the app logo sits in the top bar. */
enum class AppLogoPosition {
    @SerializedName("left") LEFT,
    @SerializedName("center") CENTER,
}

/**
 * How the user moves between tabs: the bar's buttons, a menu drawer listing the tab groups
 * (MenuTabNavigator), or as the app's layout decides (the bottom bar).
 */
enum class NavigationMode {
    @SerializedName("auto") AUTO,
    @SerializedName("with_buttons") WITH_BUTTONS,
    @SerializedName("menu") MENU,
}
