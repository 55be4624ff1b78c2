package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions

/**
 * What the books library needs of the host's Editions (e-paper) setup: the [editions] entry point
 * (its issue sync and open reader), the [initToken] through which the host reports how its
 * Editions initialisation went, and the [eventLogger] the host gave Editions as its analytics
 * listener (it tells the library when an issue has been read to its end). Given to the library
 * only when the app has Editions.
 */
class EditionsBooksContext(
    val editions: Editions,
    val initToken: EditionsInitToken,
    val eventLogger: EditionsEventLogger,
)
