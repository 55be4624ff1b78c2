package fi.selbenix.booklibraryui.epub3

import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

/**
 * A saved EPUB3 reading position: the reader's Readium [Locator] ([value]) and its JSON form
 * ([json]), e.g. `{"href": ..., "locations": {"progression": 0.3, "totalProgression": 0.42}}`.
 */
data class Epub3Locator(val value: Locator) {
    val json: String? get() = value.toJSON()?.toString()

    companion object {
        /** Reads a locator from its JSON; fails when the JSON is not a Readium locator. */
        fun from(json: String): Epub3Locator =
            Epub3Locator(Locator.fromJSON(JSONObject(json)) ?: throw IllegalArgumentException("Not a locator: $json"))
    }
}

/** How far into the whole book the locator is, in percent (0–100); 0 when the JSON does not tell. */
fun Locator.getTotalProgressionPercent(): Double =
    (toJSON()?.optJSONObject("locations")?.optDouble("totalProgression", 0.0) ?: 0.0) * 100.0
