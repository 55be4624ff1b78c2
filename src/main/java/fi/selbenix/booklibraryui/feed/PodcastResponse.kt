/*
 * Wraps the decoded Podcast, which the JSON carries under a top-level data key.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PodcastResponse(
    @SerialName("data")
    val podcast: Podcast,
)
