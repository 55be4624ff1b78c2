package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.ratings.RatingsProvider

/** The ratings of [metadata]: those of its first part that has any (a combined book has two guids). */
fun RatingsProvider.rating(metadata: Metadata): RatingsProvider.Rating? =
    metadata.guids().firstNotNullOfOrNull { rating(it) }
