package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.metadata.Metadata

/**
 * One titled list of recommendations for a composition row, with the metadata of the recommended
 * items that could be found (in the service's order).
 */
data class RecommendationsWithMetadata(
    val title: String,
    val items: List<Metadata>,
)
