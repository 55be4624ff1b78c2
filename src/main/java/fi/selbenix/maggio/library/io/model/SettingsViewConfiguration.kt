package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.FontConfig

/**
 * The app config's `settings_view_configuration`: what the settings page adds to its own entries
 * (the extra groups of buttons) and how it shows them. Every key is optional.
 */
data class SettingsViewConfiguration(
    @SerializedName("extra_groups") private val extraGroupList: List<SettingsViewGroup>? = null,
    @SerializedName("display_config") val displayConfig: DisplayConfig? = null,
) {
    /** The extra groups, in the config's order (none when the key is missing). */
    val extraGroups: List<SettingsViewGroup>
        get() = extraGroupList.orEmpty().filterNotNull()

    /** How the settings page draws the groups: the font of the group titles. */
    data class DisplayConfig(
        @SerializedName("groups_title_font") val groupsTitleFont: FontConfig? = null,
    )
}
