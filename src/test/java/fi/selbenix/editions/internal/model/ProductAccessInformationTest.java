/*
 * Parses a JSON object whose product_access array holds one entry per product tag, looks entries
 * up by tag, and checks that the text getJsonRepresentation returns can be parsed again into the
 * same data. Both tests only construct ProductAccessInformation and read its Description fields
 * (access, actionTitle, actionUrl).
 */
package fi.selbenix.editions.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The sign-in response's product_access list, as the app stores and reads it back.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductAccessInformationTest {
    /**
     * Two entries: daily has access, while weekly has none and carries the optional action_url and
     * action_title fields.
     */
    private static final String RESPONSE = "{\"product_access\":["
            + "{\"product_tag\":\"daily\",\"access\":true,\"message\":\"ok\"},"
            + "{\"product_tag\":\"weekly\",\"access\":false,\"message\":\"Subscribe\","
            + "\"action_url\":\"https://example.invalid/buy\",\"action_title\":\"Buy\"}]}";

    @Test
    public void parsesAndRoundTripsTheProductAccessList() {
        ProductAccessInformation info = new ProductAccessInformation(RESPONSE);
        assertTrue(info.getDescription("daily").access);
        ProductAccessInformation.Description weekly = info.getDescription("weekly");
        assertFalse(weekly.access);
        assertEquals("Buy", weekly.actionTitle);
        // A tag that is not in the list yields null rather than a default entry.
        assertNull(info.getDescription("monthly"));

        // Rebuilding from getJsonRepresentation checks that the optional action_url survives the
        // round trip, not just the fields read above.
        ProductAccessInformation stored = new ProductAccessInformation(info.getJsonRepresentation());
        assertEquals("https://example.invalid/buy", stored.getDescription("weekly").actionUrl);
    }

    @Test
    public void rejectsAListWithoutTags() {
        // Both inputs fail in the constructor: the first has no product_access array, and the
        // second has an entry with no product_tag.
        assertThrows(IllegalStateException.class, () -> new ProductAccessInformation("{}"));
        assertThrows(IllegalStateException.class,
                () -> new ProductAccessInformation("{\"product_access\":[{\"access\":true}]}"));
    }
}
