package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/** One extra group (a card) of the settings page: an optional title and its buttons. */
data class SettingsViewGroup(
    @SerializedName("title") val title: String? = null,
    @SerializedName("buttons") private val buttonList: List<SettingsViewButton>? = null,
    @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig? = null,
) {
    /** The group's buttons, in the config's order (none when the key is missing). */
    val buttons: List<SettingsViewButton>
        get() = buttonList.orEmpty().filterNotNull()
}
