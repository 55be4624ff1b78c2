/*
 * Supplies a book list's name, read from its JSON "name" field on every call.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class BookListName(private val bookListJson: JsonElement) : () -> String {
    override fun invoke(): String {
        return (bookListJson as JsonObject)["name"].asString
    }
}
