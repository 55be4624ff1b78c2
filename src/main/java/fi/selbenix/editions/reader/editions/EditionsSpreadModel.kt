package fi.selbenix.editions.reader.editions

/**
 * One item of the reader's horizontal list: the cover (shown alone, on the right), the back page
 * (alone), a two-page spread, or an ad.
 */
sealed class EditionsSpreadModel {
    data class Cover(val page: Page) : EditionsSpreadModel()

    data class Back(val page: Page) : EditionsSpreadModel()

    data class Spread(val left: Page, val right: Page) : EditionsSpreadModel()

    data object Ad : EditionsSpreadModel()
}
