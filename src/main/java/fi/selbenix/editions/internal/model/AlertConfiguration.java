/*
 * Holds an alert's title, identifier and buttons as mapped from JSON keys, and getNagType turns
 * the textual "nag_type" into one of two int constants.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {
    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;

    /**
     * Source-only marker for ints holding a NAG_TYPE_ value; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType { }

    public String identifier;
    public String title;
    public Button[] buttons;

    @SerializedName("nag_type")
    public String nagType;

    public static class Button {
        public String title;

        @SerializedName("actionURL")
        public String actionUrl;
    }

    /**
     * "always" maps to NAG_TYPE_ALWAYS. Any other value, including null or a different case, logs
     * a warning and falls back to NAG_TYPE_ONCE.
     */
    public @NagType int getNagType() {
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        } else {
            Log.warn("Invalid nag type '" + nagType + "'.");
            return NAG_TYPE_ONCE;
        }
    }
}
