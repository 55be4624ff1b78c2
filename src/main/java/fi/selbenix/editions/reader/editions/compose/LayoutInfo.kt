package fi.selbenix.editions.reader.editions.compose

/** The layout of the reader's items, by item index. */
data class LayoutInfo(val attributes: List<ItemLayoutAttributes>)
