package fi.selbenix.booklibraryui.metadata

/** Metadata of one item (null when the source had none) and where it came from. */
data class MetadataResult(
    val metadata: Metadata?,
    val source: ResultSource,
)
