/*
 * Chooses the main, sub and intro texts plus an optional review preview and article id for a
 * details screen, depending on the view mode. In BOOK mode the texts come from the metadata
 * itself, and the review fields come from BookMetadata extra metadata only when its flags allow.
 * In any other mode the metadata is treated as BookMetadata, and the texts describe the audio item
 * matching guid, with the book title as subtext.
 */
package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.library.Metadata
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid

fun detailViewStrings(
    viewMode: BookDetailsFragment.ViewMode,
    metadata: Metadata,
    guid: Guid?
): DetailStrings {
    if (viewMode == BookDetailsFragment.ViewMode.BOOK) {
        val mainText = metadata.title
        val subText = metadata.authorOrArtist
        val introText = metadata.description
        val isBookMetadata = metadata is BookMetadata
        // Null unless metadata is BookMetadata whose extra metadata exists and has hasReview set.
        val articlePreview = if (isBookMetadata) {
            val reviewDescription = (metadata as BookMetadata).extraMetadata
            if (reviewDescription != null && reviewDescription.hasReview) {
                reviewDescription.bookreviewDescription
            } else {
                null
            }
        } else null
        val articleId = if (isBookMetadata) {
            val reviewId = (metadata as BookMetadata).extraMetadata
            if (reviewId != null && reviewId.hasArticleId) {
                reviewId.articleId
            } else null
        } else null
        return DetailStrings(mainText, subText, introText, articlePreview, articleId)
    } else {
        // Non-BOOK modes require BookMetadata; any other Metadata makes this cast throw
        // ClassCastException.
        val bookMetadata = metadata as BookMetadata
        // A null guid matches only an item whose guid is null. With no match or no audio items,
        // the main and intro texts are null, while the subtext is still the book title.
        val audioItem: AudioItem? = bookMetadata.audioItems?.find { guid == it.guid }
        val mainText = audioItem?.title
        val subText = bookMetadata.title
        val introText = audioItem?.artist
        return DetailStrings(mainText, subText, introText, null, null)
    }
}
