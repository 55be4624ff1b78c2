/*
 * Carries a collection of book GUIDs to be serialized as a request.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gson and kotlinx serialization both name the field book_guids.
 */
@Serializable
public data class MultiMetadataDownloadRequest(
    @SerializedName(value = "book_guids")
    @SerialName(value = "book_guids")
    public val guids: Collection<Guid>)
