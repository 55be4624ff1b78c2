package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

/** A titled group of the springboard's issues (those the user can read, or those to buy). */
data class CatalogEntryGroup(val title: String, val issues: List<CatalogEntry>)
