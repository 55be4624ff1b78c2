package org.readium.r2.shared.publication;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Stand-in for Readium's {@code org.readium.r2.shared.publication.Locator} (the EPUB3 reader's
 * position in a publication), which is outside code not available here. It carries the locator's
 * Readium JSON ({@code href}, {@code type}, {@code locations: {progression, totalProgression,
 * position}}, ...) and offers only the members the app calls: {@link #toJSON()} and
 * {@link #fromJSON(JSONObject)}.
 */
public final class Locator {
    private final JSONObject json;

    private Locator(JSONObject json) {
        this.json = json;
    }

    /** The locator as Readium JSON. */
    public JSONObject toJSON() {
        return json;
    }

    /** A locator read from Readium JSON; null when the JSON is missing or has no {@code href}. */
    @Nullable
    public static Locator fromJSON(@Nullable JSONObject json) {
        if (json == null || !json.has("href")) return null;
        return new Locator(json);
    }
}
