/*
 * Chooses the heading texts for the details screen, with Java callers seeing the function on
 * DetailStringsKt. Book mode describes the whole item, while other modes describe one audio track
 * inside a book.
 */
@file:JvmName("DetailStringsKt")

package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

fun detailViewStrings(
    viewMode: BookDetailsFragment.ViewMode,
    metadata: Metadata,
    audioItemGuid: Guid?
): DetailStrings =
    if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        DetailStrings(
            mainTitle = metadata.title,
            subTitle = metadata.authorOrArtist,
            description = metadata.description,
            // The htmlDescription of regular books is not used
            htmlDescription = if (metadata is PodcastEpisode) metadata.htmlDescription else null
        )
    } else {
        // Non-book modes require BookMetadata; any other type throws ClassCastException here.
        metadata as BookMetadata
        // When audioItems is null or no guid matches, the track title and artist are null, while
        // the book title still fills the subtitle.
        val audioItem: AudioItem? = metadata.audioItems?.find { audioItemGuid == it.guid }
        DetailStrings(
            mainTitle = audioItem?.title,
            subTitle = metadata.title,
            description = audioItem?.artist,
            htmlDescription = null
        )
    }
