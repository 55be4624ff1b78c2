package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.Metadata

/** The related-items lists of a details screen, each titled, as RelatedItemsProcessor builds them. */
data class RelatedViewModel(
    val items: List<Item>,
) {
    data class Item(
        val displayName: String,
        val books: List<Metadata>,
    )
}
