package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Guid
import fi.selbenix.editions.reader.editions.compose.EditionsReaderPagesState
import fi.selbenix.editions.reader.editions.compose.onPageIdSelected

import java.util.UUID

// classId 0 resolves book data for the captured guid; any other id forwards a page id to the captured pages state.
class BookDetailsFragmentMetadataOrPageFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The casts are not checked against classId, so a mismatched captured object or value
        // throws. A null value throws too.
        when (classId) {
            0 -> {
                val guid = captured as Guid
                return BookDetailsFragment.actionsDataForGuid(value as BookMetadataProvider, guid)
            }
            else -> return onPageIdSelected(captured as EditionsReaderPagesState, value as UUID)
        }
    }
}
