package fi.selbenix.editions.internal.util

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

object ParseUtils {
    /** The next value as a string, or [default] when it is JSON null. */
    @JvmStatic
    fun optString(reader: JsonReader, default: String): String {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return default
        }
        return reader.nextString()
    }
}
