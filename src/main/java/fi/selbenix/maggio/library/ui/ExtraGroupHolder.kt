package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.io.model.SettingsViewGroup

/**
 * An extra group shown on the settings page: its config, the card added to the page and the card's
 * title view (null when the group has no title).
 */
data class ExtraGroupHolder(
    val group: SettingsViewGroup,
    val cardView: View,
    val titleView: TextView?,
)
