/*
 * Gson model in which the response's "data" field is read into metadata.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName

data class BookMetadataResponse(
    @SerializedName("data")
    val metadata: BookMetadata
)
