package org.readium.r2.shared.publication;

import org.json.JSONObject;

/**
 * Stand-in for Readium's {@code org.readium.r2.shared.publication.Locator} (the EPUB3 reader's
 * position in a publication), which is outside code not available here. It carries the locator's
 * Readium JSON ({@code href}, {@code type}, {@code locations: {progression, totalProgression,
 * position}}, ...) and offers only {@link #toJSON()}, the one member the app calls.
 */
public final class Locator {
    private final JSONObject json;

    public Locator(JSONObject json) {
        this.json = json;
    }

    /** The locator as Readium JSON. */
    public JSONObject toJSON() {
        return json;
    }
}
