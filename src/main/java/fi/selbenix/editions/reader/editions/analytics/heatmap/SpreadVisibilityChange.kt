package fi.selbenix.editions.reader.editions.analytics.heatmap

import fi.selbenix.editions.reader.editions.EditionsSpreadModel

/**
 * What of [spread] is on screen: its left and right pages (null when not visible or, for the
 * cover and back, the missing second page) and the viewport size in pixels.
 */
data class SpreadVisibilityChange(
    val spread: EditionsSpreadModel,
    val left: PageVisibilityInfo?,
    val right: PageVisibilityInfo?,
    val viewportWidth: Int,
    val viewportHeight: Int,
)
