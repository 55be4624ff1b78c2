/*
 * Holds the app's color settings as one immutable value. Each UI element's color is a ColorGroup,
 * the main issues background gradient is a raw IntArray, and the tab bar and reader colors sit in
 * their own nested configuration objects.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * As a data class it gets equals, hashCode, copy and componentN from these constructor properties,
 * so copy can change single colors and keep the rest.
 */
data class AppColorConfiguration(
    val newsTitleColor: ColorGroup,
    val libraryTintColor: ColorGroup,
    val newsBackgroundColor: ColorGroup,
    val thumbnailTitleColor: ColorGroup,
    val libraryBackgroundColor: ColorGroup,
    val productBackgroundColor: ColorGroup,
    val primaryButtonTextColor: ColorGroup,
    val primaryButtonTintColor: ColorGroup,
    val purchaseButtonTextColor: ColorGroup,
    val purchaseButtonTintColor: ColorGroup,
    val mainIssuesBackgroundColor: ColorGroup,
    val secondaryIssuesTitleColor: ColorGroup,
    val issueDetailBackgroundColor: ColorGroup,
    val primaryButtonBackgroundColor: ColorGroup,
    val purchaseButtonBackgroundColor: ColorGroup,
    val secondaryIssuesBackgroundColor: ColorGroup,
    val primaryButtonDisabledTextColor: ColorGroup,
    val purchaseButtonDisabledTextColor: ColorGroup,
    val librarySegmentedControlTintColor: ColorGroup,
    val primaryButtonHighlightedTextColor: ColorGroup,
    val purchaseButtonHighlightedTextColor: ColorGroup,
    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration
)
