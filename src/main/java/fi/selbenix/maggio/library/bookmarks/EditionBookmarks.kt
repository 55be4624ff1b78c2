package fi.selbenix.maggio.library.bookmarks

import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The edition bookmarks, newest first, kept in [file] (a JSON array of `{issue, page, description,
 * thumbnail}`). A page is bookmarked once; adding it again moves it to the top.
 */
class EditionBookmarks(private val file: File) {
    private val bookmarks: MutableList<Bookmark> = load().toMutableList()

    fun all(): List<Bookmark> = synchronized(this) { bookmarks.toList() }

    fun add(bookmark: Bookmark) = synchronized(this) {
        bookmarks.removeAll { it.issueId == bookmark.issueId && it.pageIndex == bookmark.pageIndex }
        bookmarks.add(0, bookmark)
        save()
    }

    private fun save() {
        val array = JSONArray()
        bookmarks.forEach {
            array.put(JSONObject().put("issue", it.issueId.toString()).put("page", it.pageIndex)
                .put("description", it.description).put("thumbnail", it.thumbnailUrl.toString()))
        }
        file.writeText(array.toString())
    }

    private fun load(): List<Bookmark> {
        if (!file.isFile) return emptyList()
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            Bookmark(UUID.fromString(it.getString("issue")), it.getInt("page"), it.getString("description"),
                Uri.parse(it.getString("thumbnail")))
        }
    }
}
