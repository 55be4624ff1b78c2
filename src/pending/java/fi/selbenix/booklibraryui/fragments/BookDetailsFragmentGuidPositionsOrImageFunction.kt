package fi.selbenix.booklibraryui.fragments

import com.squareup.picasso.Picasso

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.NewsImageView

// classId 0 looks up positions for the captured guid; any other id passes Picasso to the captured image view handler.
class BookDetailsFragmentGuidPositionsOrImageFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (classId) {
            // Any other id treats captured as a NewsImageView and the argument as Picasso, and a
            // mismatch throws.
            0 -> return BookDetailsFragment.positionsForGuid(captured as Guid, value as BookPositions)
            else -> return News3000LayoutViewProvider.cancelImageLoad(captured as NewsImageView,
                value as Picasso)
        }
    }
}
