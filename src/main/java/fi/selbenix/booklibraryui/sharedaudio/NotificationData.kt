package fi.selbenix.booklibraryui.sharedaudio

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata
import java.net.URL

/** What the playing notification shows: the texts and the cover image to load. */
data class NotificationData(
    val title: String?,
    val subtitle: String?,
    val coverImageUrl: URL?,
)

fun LiveAudioMetadata.notificationData(): NotificationData =
    NotificationData(
        title = title,
        subtitle = subtitle,
        coverImageUrl = coverArtUrl,
    )
