package fi.selbenix.maggio.library.ui.config

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import androidx.annotation.ColorInt
import androidx.appcompat.app.ActionBar
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/** The app config's `ui_configuration`: the library's look. Every key is optional. */
data class UiConfiguration(
    @SerializedName("colors") private val colors: ColorConfiguration? = null,
    @SerializedName("button") private val button: ButtonDisplayConfig? = null,
    @SerializedName("purchase_button") private val purchaseButton: ButtonDisplayConfig? = null,
) {
    /** The library's colours; the theme's defaults when the config has none. */
    val colorsConfiguration: ColorConfiguration
        get() = colors ?: ColorConfiguration()

    /** How the app's buttons look ([purchase]: the buttons that buy); the theme's look when the config has none. */
    fun getButtonStyle(purchase: Boolean): ButtonDisplayConfig =
        (if (purchase) purchaseButton else button) ?: ButtonDisplayConfig()
}

/** The library's colours (`ui_configuration.colors`); a missing key gives the theme's default. */
data class ColorConfiguration(
    @SerializedName("library_background_color") private val libraryBackground: ColorGroup? = null,
    @SerializedName("primary_color") private val primary: ColorGroup? = null,
    @SerializedName("primary_dark_color") private val primaryDark: ColorGroup? = null,
    @SerializedName("accent_color") private val accent: ColorGroup? = null,
) {
    /** Behind the library's pages (the window background). */
    val libraryBackgroundColor: ColorGroup
        get() = libraryBackground ?: ColorGroup.defaultBackground

    /** The status bar above a screen with an action bar. */
    val colorPrimaryDark: ColorGroup
        get() = primaryDark ?: ColorGroup.defaultForeground

    /** Highlights, e.g. the focused field of a form. */
    val colorAccent: ColorGroup
        get() = accent ?: ColorGroup.defaultForeground

    /** The action bar's background in the primary colour (the theme's when none is configured). */
    fun setActionBarStyle(actionBar: ActionBar) {
        val color = primary ?: return
        actionBar.setBackgroundDrawable(ColorDrawable(color.colorForCurrentTheme(actionBar.themedContext)))
    }

    /** [button] in the configured [style]. */
    fun setButtonStyleNormal(button: Button, style: ButtonDisplayConfig) {
        button.configureButtonStyle(style)
    }

    /** [button] in the configured [style], filled with [backgroundColor] and its text in [textColor]. */
    fun setButtonStyle(button: Button, style: ButtonDisplayConfig, @ColorInt backgroundColor: Int, @ColorInt textColor: Int) {
        button.configureButtonStyle(
            style.copy(backgroundColor = ColorGroup(backgroundColor, backgroundColor), textColor = ColorGroup(textColor, textColor))
        )
    }
}
