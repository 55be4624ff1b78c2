package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider

import java.net.URL

// classId 0 resolves an optional value for the captured metadata; any other id passes a URL to the layout view provider.
class BookDetailsFragmentMetadataOrUrlFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be an Optional for id 0 and a URL otherwise. The captured object must
        // match that same branch, or the cast throws.
        when (classId) {
            0 -> return BookDetailsFragment.resolveForMetadata(captured as Metadata, value as Optional<*>)
            else -> return News3000LayoutViewProvider.onImageUrl(captured as News3000LayoutViewProvider,
                value as URL)
        }
    }
}
