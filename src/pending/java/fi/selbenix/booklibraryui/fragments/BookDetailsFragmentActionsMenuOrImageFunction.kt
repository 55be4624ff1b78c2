/*
 * Packs two unrelated callbacks into one function type, where three untyped fields change meaning
 * with classId. For 0 they hold metadata, menu controller and a map, and the argument is an
 * Optional. Otherwise they hold a cancel token, URL and image view, and the argument is a Picasso
 * instance.
 */
package fi.selbenix.booklibraryui.fragments

import com.squareup.picasso.Picasso

import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.CancelToken
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.NewsImageView

import java.net.URL

// classId 0 updates the book actions menu; any other id loads an image with Picasso.
class BookDetailsFragmentActionsMenuOrImageFunction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val classId: Int
) : (Any?) -> Any? {
    /**
     * classId is fixed at construction, so each instance always takes the same branch; the fields
     * must have been filled to match it.
     */
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                // A null or wrongly typed value fails this cast and throws before the helper runs.
                val optional = value as Optional<*>
                // The Map cast checks only the outer type, so its key and value types are not
                // verified.
                return BookDetailsFragment.updateActionsMenu(first as Metadata,
                    second as BookActionsMenuController, third as Map<*, *>, optional)
            }
            else -> {
                // Any classId other than 0, including negative ones, reaches this image-loading
                // branch.
                val picasso = value as Picasso
                return News3000LayoutViewProvider.loadImageInto(first as CancelToken,
                    second as URL, third as NewsImageView, picasso)
            }
        }
    }
}
