package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads the content feed's "book_lists" array the way [LibraryContentFeedParser] does: every
 * element is read as a [BookList] and only the "weeklybook" lists are kept. A value that is not
 * an array fails.
 */
internal class BookListDeserializer : JsonDeserializer<List<BookList>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<BookList> {
        if (!json.isJsonArray) {
            throw JsonParseException("book_lists is not an array")
        }
        return json.asJsonArray
            .map { context.deserialize<BookList>(it, BookList::class.java) }
            .filter { it.name == WEEKLY_BOOK_LIST }
    }

    private companion object {
        const val WEEKLY_BOOK_LIST = "weeklybook"
    }
}
