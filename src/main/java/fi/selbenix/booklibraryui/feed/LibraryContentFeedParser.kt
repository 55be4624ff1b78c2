/*
 * Reads a library content feed JSON file as a stream and turns it into a Feed. parse walks the
 * top-level object looking for "data", parseData reads its known keys, and parseObjectList and
 * parseBookLists bind each array element with Gson straight from the shared JsonReader, so each
 * helper must leave the reader just past the value it consumed. Unknown keys are skipped, and a
 * missing "data" or missing "books"/"book_lists" raises IllegalStateException, while "albums" and
 * "playlists" may be absent and stay null.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

internal class LibraryContentFeedParser(private val gson: Gson) {

    fun parse(contentFeedFile: File): Feed {
        var data: Data? = null

        val reader =
            gson.newJsonReader(InputStreamReader(FileInputStream(contentFeedFile), "UTF-8"))

        try {
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (name == "data") {
                    data = parseData(reader)
                } else {
                    reader.skipValue()
                }
            }

            reader.endObject()
        } finally {
            reader.close()
        }

        return if (data != null) {
            Feed(data)
        } else {
            throw IllegalStateException("invalid data in feed")
        }
    }

    private fun parseData(reader: JsonReader): Data {
        var books: List<BookMetadata>? = null
        var bookLists: List<BookList>? = null
        var albums: List<BookMetadata>? = null
        var playlists: List<BookMetadata>? = null

        // Keys may come in any order; each recognized key just fills its variable, so a repeated
        // key overwrites the earlier value.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "books" ->
                    books = parseObjectList(reader, BookMetadata::class.java)
                "book_lists" ->
                    bookLists = parseBookLists(reader)
                "albums" ->
                    albums = parseObjectList(reader, BookMetadata::class.java)
                "playlists" ->
                    playlists = parseObjectList(reader, BookMetadata::class.java)
                else ->
                    reader.skipValue()
            }
        }

        reader.endObject()

        val data =
            if (books != null && bookLists != null) {
                Data(books, bookLists, albums, playlists)
            } else {
                null
            }

        return data ?: throw IllegalStateException("missing required content in feed")
    }

    // Only the "weeklybook" list is kept
    private fun parseBookLists(reader: JsonReader): List<BookList>? {
        // An empty array yields an empty list, which still passes the required-key check in
        // parseData; entries with another name are fully read by fromJson before being dropped.
        return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            val weeklyBookList = ArrayList<BookList>()

            reader.beginArray()
            while (reader.hasNext()) {
                val bookList: BookList = gson.fromJson(reader, TypeToken.get(BookList::class.java).type)
                if (bookList.name == "weeklybook") {
                    weeklyBookList.add(bookList)
                }
            }
            reader.endArray()

            weeklyBookList
        } else {
            Log.warn { "Unexpected value in when expecting list of objects" }
            reader.skipValue()
            null
        }
    }

    private fun <T> parseObjectList(reader: JsonReader, c: Class<T>): List<T>? {
        return if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            val list = ArrayList<T>()
            reader.beginArray()
            while (reader.hasNext()) {
                // Each fromJson call binds one element and stops at its end, leaving hasNext to
                // see the next one.
                list.add(gson.fromJson<T>(reader, TypeToken.get(c).type))
            }
            reader.endArray()
            list
        } else {
            Log.warn { "Unexpected value in when expecting list of objects" }
            reader.skipValue()
            null
        }
    }
}
