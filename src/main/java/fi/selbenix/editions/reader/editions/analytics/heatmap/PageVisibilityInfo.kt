package fi.selbenix.editions.reader.editions.analytics.heatmap

import fi.selbenix.editions.reader.editions.Page

/** The part of [page] that is on screen, and the zoom it is shown at. */
data class PageVisibilityInfo(val page: Page, val rect: NormalizedRect, val zoom: Float)
