package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Merges feed catalogue files into one `{"issues":[…]}` document on [outputStream], issue by issue:
 * open(), append() for each feed file (a bare issue array or an object with "issues"), close().
 */
internal class FeedConsolidator(private val outputStream: OutputStream) {
    private val writer = JsonWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))
    private val gson = Gson()

    fun open() {
        writer.beginObject().name("issues").beginArray()
    }

    fun append(file: File) {
        JsonReader(file.bufferedReader()).use { reader ->
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                copyIssues(reader)
                return
            }
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "issues") copyIssues(reader) else reader.skipValue()
            }
            reader.endObject()
        }
    }

    private fun copyIssues(reader: JsonReader) {
        reader.beginArray()
        while (reader.hasNext()) {
            gson.toJson(JsonParser.parseReader(reader), writer)
        }
        reader.endArray()
    }

    /** Ends the document and closes the stream. */
    fun close() {
        writer.endArray().endObject()
        writer.close()
    }
}
