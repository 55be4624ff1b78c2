package fi.selbenix.editions.reader.editions

import java.util.UUID

/** A page of an edition in the reader, known by its id. */
data class Page(val id: UUID)
