package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid

/** Metadata found for a set of guids, and the guids the server reported as not found. */
data class MultiMetadataResult(
    val items: Map<Guid, Metadata>,
    val notFound: Collection<Guid> = emptyList(),
)
