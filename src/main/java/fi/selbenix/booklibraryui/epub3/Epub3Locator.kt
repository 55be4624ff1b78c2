package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * A saved EPUB3 reading position: the reader's locator as Readium JSON ([json]), e.g.
 * `{"href": ..., "locations": {"progression": 0.3, "totalProgression": 0.42}}`.
 */
data class Epub3Locator(val json: String?) {
    /** How far into the whole book the position is, 0.0–1.0; 0.0 when the JSON does not tell. */
    val totalProgression: Double
        get() = try {
            json?.let { JSONObject(it).optJSONObject("locations")?.optDouble("totalProgression", 0.0) } ?: 0.0
        } catch (e: JSONException) {
            Log.warn(e)
            0.0
        }

    /** [totalProgression] as a percentage, 0–100. */
    fun getTotalProgressionPercent(): Double = totalProgression * 100.0

    companion object {
        fun from(json: String): Epub3Locator = Epub3Locator(json)
    }
}
