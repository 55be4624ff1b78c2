package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/** An edition (issue) of an organisation's catalogue. */
data class Edition(
    val id: UUID,
    val masterCoverSize: IntSize,
    val name: String?,
    val description: String?,
    val publicationDate: Date,
    val isAvailableForFree: Boolean,
    val productTag: String?,
    val productName: String?,
    val organization: String?,
    val coverUrl: String,
    val metadataVersion: Int,
    val packageVersion: Int
)
