/*
 * Maps NewState to and from JSON through each entry's jsonValue, so the edits file and the sync
 * body carry the strings "added" and "removed".
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Gson adapter for [ReadingListEdit.NewState] as its lower-case JSON value; an unknown value fails. */
class NewStateParser : JsonDeserializer<ReadingListEdit.NewState>, JsonSerializer<ReadingListEdit.NewState> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ReadingListEdit.NewState {
        // An object, array or JSON null gives a null value, which matches no entry and ends in the
        // exception. The match is exact, so "ADDED" in upper case fails too.
        val value = json.takeIf { it.isJsonPrimitive }?.asString
        return ReadingListEdit.NewState.entries.firstOrNull { it.jsonValue == value }
            ?: throw JsonParseException("Unknown reading list state: $json")
    }

    override fun serialize(src: ReadingListEdit.NewState, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.jsonValue)
}
