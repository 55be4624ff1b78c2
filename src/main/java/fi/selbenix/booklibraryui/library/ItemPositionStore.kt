/*
 * Keeps two independent string entries per guid in SharedPreferences: a serialized PositionMarker
 * under an "epub:" key and a JSON-encoded Position under an "audio:" key. Saving one never touches
 * the other, and delete clears both in one edit.
 */
package fi.selbenix.booklibraryui.library

import android.content.SharedPreferences
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import kotlinx.serialization.json.Json

/**
 * The last reading position (page-based EPUB reader) and listening position of each item, by
 * guid, kept in [preferences] so they outlive the app process.
 */
internal class ItemPositionStore(
    private val preferences: SharedPreferences,
    private val json: Json,
) {
    fun marker(guid: Guid): PositionMarker? =
        preferences.getString(markerKey(guid), null)?.let { PositionMarker.fromSerialized(it) }

    fun audioPosition(guid: Guid): Position? =
        preferences.getString(audioKey(guid), null)?.let { text ->
            try {
                json.decodeFromString(Position.serializer(), text)
            } catch (e: Exception) {
                // An audio entry that no longer decodes is logged and read as no position, so the
                // caller starts over instead of failing.
                Log.warn(e)
                null
            }
        }

    fun saveMarker(guid: Guid, marker: PositionMarker) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after a save sees the new value.
        preferences.edit().putString(markerKey(guid), marker.serialized).apply()
    }

    fun saveAudioPosition(guid: Guid, position: Position) {
        preferences.edit().putString(audioKey(guid), json.encodeToString(Position.serializer(), position)).apply()
    }

    fun delete(guid: Guid) {
        preferences.edit().remove(markerKey(guid)).remove(audioKey(guid)).apply()
    }

    private fun markerKey(guid: Guid) = "epub:$guid"

    private fun audioKey(guid: Guid) = "audio:$guid"
}
