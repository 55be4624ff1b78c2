package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/** The app config's `ui_configuration`: the library's look. Every key is optional. */
data class UiConfiguration(
    @SerializedName("colors") private val colors: ColorConfiguration? = null,
) {
    /** The library's colours; the theme's defaults when the config has none. */
    val colorsConfiguration: ColorConfiguration
        get() = colors ?: ColorConfiguration()
}

/** The library's colours (`ui_configuration.colors`); a missing key gives the theme's default. */
data class ColorConfiguration(
    @SerializedName("library_background_color") private val libraryBackground: ColorGroup? = null,
) {
    /** Behind the library's pages (the window background). */
    val libraryBackgroundColor: ColorGroup
        get() = libraryBackground ?: ColorGroup.defaultBackground
}
