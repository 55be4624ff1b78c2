package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A composition file: `{"data": composition}`. */
@Serializable
data class CompositionFeed(
    @SerialName("data") val data: CompositionModel,
)
