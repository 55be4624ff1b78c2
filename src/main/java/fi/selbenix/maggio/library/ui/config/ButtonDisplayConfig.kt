package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/** How a configured button looks (e.g. the settings page's extra buttons). Every key is optional. */
data class ButtonDisplayConfig(
    @SerializedName("background_color") val backgroundColor: ColorGroup? = null,
    @SerializedName("text_color") val textColor: ColorGroup? = null,
    @SerializedName("border_color") val borderColor: ColorGroup? = null,
    @SerializedName("corner_radius") val cornerRadius: Double? = null,
)

/** Applies [config] to this button: fill, border and corner radius (dp), and the text colour. */
fun Button.configureButtonStyle(config: ButtonDisplayConfig) {
    val density = resources.displayMetrics.density
    val background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        config.backgroundColor?.let { setColor(it.colorForCurrentTheme(context)) }
        config.borderColor?.let { setStroke((1 * density).toInt().coerceAtLeast(1), it.colorForCurrentTheme(context)) }
        config.cornerRadius?.let { cornerRadius = (it * density).toFloat() }
    }
    if (config.backgroundColor != null || config.borderColor != null || config.cornerRadius != null) {
        this.background = background
        backgroundTintList = null as ColorStateList?
    }
    config.textColor?.let { setTextColor(it.colorForCurrentTheme(context)) }
}
