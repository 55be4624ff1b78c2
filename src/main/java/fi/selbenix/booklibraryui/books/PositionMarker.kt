package fi.selbenix.booklibraryui.books

import org.json.JSONObject

/**
 * A reading position in an EPUB of the page-based reader: the spine item (chapter) it is in, how
 * far into that chapter ([chapterProgress], 0–1) and how far into the whole book ([bookProgress],
 * 0–1). Synced between devices in its [serialized] form.
 */
data class PositionMarker(
    val chapterIndex: Int,
    val chapterProgress: Double,
    val bookProgress: Double,
) {
    /** The JSON form kept in synced positions, e.g. `{"chapter":3,"chapter_progress":0.5,"book_progress":0.41}`. */
    val serialized: String
        get() = JSONObject()
            .put(KEY_CHAPTER, chapterIndex)
            .put(KEY_CHAPTER_PROGRESS, chapterProgress)
            .put(KEY_BOOK_PROGRESS, bookProgress)
            .toString()

    companion object {
        private const val KEY_CHAPTER = "chapter"
        private const val KEY_CHAPTER_PROGRESS = "chapter_progress"
        private const val KEY_BOOK_PROGRESS = "book_progress"

        /** A marker after every page of a book: where what follows its last chapter goes. */
        @JvmStatic
        fun pastBookEndPositionMarker(): PositionMarker = PositionMarker(Int.MAX_VALUE, 0.0, 1.0)

        /** Reads a marker from its [serialized] form; null when the text is not one. */
        fun fromSerialized(data: String): PositionMarker? = try {
            val json = JSONObject(data)
            PositionMarker(
                json.getInt(KEY_CHAPTER),
                json.getDouble(KEY_CHAPTER_PROGRESS),
                json.getDouble(KEY_BOOK_PROGRESS),
            )
        } catch (e: org.json.JSONException) {
            null
        }
    }
}
