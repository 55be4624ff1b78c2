/*
 * Builds one card per extra settings group inside a container, fills each card with themed
 * buttons, and reports button taps through one shared stream. configureExtraGroups drives the
 * work. For each kept group it inflates a card, inserts it at a running position after nextIndex,
 * sets the optional title, and then lets configureButtons add the buttons. Every button listener
 * pushes into the single PublishSubject created per call. That subject is returned as an
 * Observable, together with holders that pair each group with its card and title view.
 */
@file:JvmName("SettingsExtraGroupsConfigurator")

package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.foreignpolicy.android.R

import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

public fun configureExtraGroups(
    extraGroups: List<SettingsViewGroup>,
    configuration: SettingsViewConfiguration.DisplayConfig?,
    container: ViewGroup,
    nextIndex: Int,
    inflater: LayoutInflater,
    isUserAuthenticated: Boolean
): Pair<List<ExtraGroupHolder>, Observable<SettingsButtonClick>> {
    val extraGroupHolders = ArrayList<ExtraGroupHolder>()
    val resources = container.resources
    val buttonClickPublisher = PublishSubject.create<SettingsButtonClick>()

    var index = 0
    for (group in extraGroups) {
        // all() is true for an empty button list, so a group with no buttons is skipped for
        // signed-out users but gets an empty card for signed-in ones.
        val loggedInOnlyButtons = group.buttons.all(SettingsViewButton::loggedInOnly)
        if (loggedInOnlyButtons && !isUserAuthenticated) {
            // Skip groups that would have no visible buttons
            continue
        }
        val cardViewGroup = configureCardView(inflater, resources)
        // The index advances only for added cards, so kept cards stay contiguous: with nextIndex 4
        // and the second group skipped, the first and third groups land at 4 and 5.
        container.addView(cardViewGroup, nextIndex + index)

        val titleView = configureTitle(
            group.title, cardViewGroup, configuration?.groupsTitleFont
        )

        configureButtons(
            cardViewGroup,
            group.buttons,
            container,
            resources,
            group.buttonDisplayConfig,
            buttonClickPublisher,
            isUserAuthenticated
        )

        index++

        extraGroupHolders.add(ExtraGroupHolder(group, cardViewGroup, titleView))
    }

    return Pair(extraGroupHolders, buttonClickPublisher)
}

private fun configureCardView(layoutInflater: LayoutInflater, resources: Resources): View {
    // Inflating with a null parent leaves the XML root's layout params unused, so the LinearLayout
    // params below set the card's size and margins.
    val cardViewGroup = layoutInflater.inflate(R.layout.m_view_extra_settings_card, null)
    val cardParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // getDimension yields float pixels and toInt truncates, so 16.75px becomes 16; with a bottom
    // margin of 0, the gap between cards comes from each card's top margin.
    cardParams.setMargins(
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        0
    )
    cardViewGroup.layoutParams = cardParams
    return cardViewGroup
}

private fun configureTitle(
    title: String?,
    cardViewGroup: View,
    font: FontConfig?
): TextView? {
    // With no title the view is left untouched and null is returned, so the holder has no title
    // view.
    if (title != null) {
        val textView = cardViewGroup.findViewById<TextView>(R.id.extra_settings_title)
        textView.text = title
        textView.visibility = View.VISIBLE

        if (font != null) {
            textView.typeface = font.name.typeface()
            // The size is applied in scaled pixels, so it follows the user's text size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size.toFloat())
        }
        return textView
    }
    return null
}

/**
 * Adds the shown buttons to the card's inner container; linearLayout supplies only the Context for
 * the themed buttons.
 */
private fun configureButtons(
    cardViewGroup: View,
    buttons: List<SettingsViewButton>,
    linearLayout: ViewGroup,
    resources: Resources,
    displayConfig: ButtonDisplayConfig?,
    buttonClickPublisher: PublishSubject<SettingsButtonClick>,
    isAuthenticated: Boolean
) {
    val container = cardViewGroup.findViewById<ViewGroup>(R.id.m_extra_settings_card_view_container)
    for (settingsViewButton in buttons) {
        // Single logged-in-only buttons are dropped here as well, so a mixed group shows only its
        // public buttons to signed-out users.
        if (settingsViewButton.loggedInOnly && !isAuthenticated) {
            continue
        }
        val button = Button(ContextThemeWrapper(linearLayout.context, R.style.Maggio_Button))

        button.text = settingsViewButton.title

        if (settingsViewButton.type === SettingsViewButton.Type.EXTERNAL_URL) {
            // A link or asset button without its target is skipped instead of being added without
            // a listener.
            val url = settingsViewButton.url ?: continue
            button.setOnClickListener { buttonClickPublisher.onNext(SettingsButtonClick.ExternalUrl(url)) }
        } else if (settingsViewButton.type === SettingsViewButton.Type.HTML_ASSET) {
            val asset = settingsViewButton.asset ?: continue
            button.setOnClickListener { buttonClickPublisher.onNext(SettingsButtonClick.Asset(asset)) }
        } else if (settingsViewButton.type === SettingsViewButton.Type.UNKNOWN) {
            // Any other type not tested above falls through and is added without a click listener.
            continue
        }

        /* Layout button */
        val linearLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        linearLayoutParams.setMargins(
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(), // Left
            resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(), // Top
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(), // Right
            0 // Bottom
        )
        button.layoutParams = linearLayoutParams

        // Style button
        displayConfig?.let {
            button.configureButtonStyle(it)
        }

        container.addView(button)
    }
}
