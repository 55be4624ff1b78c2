package fi.selbenix.booklibraryui.epub3

import org.readium.r2.shared.publication.Locator

/**
 * Where an EPUB3 book opens after [SyncedPositionController.position]: the chosen [locator] (null
 * when there is no position yet) and whether it is another device's position the user jumped to.
 */
data class PositionChoiceResult(
    val locator: Locator?,
    val jumpedToOtherDevice: Boolean,
)
