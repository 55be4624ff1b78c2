package fi.selbenix.maggio.library.bookmarks

import android.net.Uri
import java.util.UUID

/**
 * A page of an issue the reader bookmarked: the issue, the page (from 0), the text the bookmarks
 * screen shows and the page's image as its thumbnail.
 */
data class Bookmark(
    val issueId: UUID,
    val pageIndex: Int,
    val description: String,
    val thumbnailUrl: Uri,
)
