/*
 * A Gson deserializer that picks a StackAlignment by which of a JSON object's keys is present,
 * ignoring the keys' values. Keys are tested in a fixed order, so an object holding several
 * recognized keys takes the first match; for example, {"m":1,"b":1} yields MIDDLE. A missing
 * context, a non-object element or an object with none of the keys is passed to the companion's
 * assertUnreachable with a message, and the result of that call is cast to the return type.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public final class StackAlignmentDeserializer implements JsonDeserializer<StackAlignment> {
    @Override
    public StackAlignment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        StackAlignment.Companion companion;
        StackAlignment stackAlignment;
        if (context == null) {
            companion = StackAlignment.Companion;
            StringBuilder sb = new StringBuilder();
            sb.append("Context required");
            return (StackAlignment) companion.assertUnreachable(sb.toString());
        }
        if (json instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) json;
            // get returns null only for an absent key. A key mapped to JSON null holds a JsonNull
            // instance, so it still counts as present.
            if (jsonObject.get("t") != null) {
                stackAlignment = StackAlignment.TOP;
            } else if (jsonObject.get("m") != null) {
                stackAlignment = StackAlignment.MIDDLE;
            } else if (jsonObject.get("b") != null) {
                stackAlignment = StackAlignment.BOTTOM;
            } else if (jsonObject.get("fb") != null) {
                stackAlignment = StackAlignment.FIRST_BASELINE;
            } else if (jsonObject.get("lb") != null) {
                stackAlignment = StackAlignment.LAST_BASELINE;
            } else {
                companion = StackAlignment.Companion;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Unrecognized StackAlignment value ");
                sb2.append(json);
                return (StackAlignment) companion.assertUnreachable(sb2.toString());
            }
            return stackAlignment;
        }
        companion = StackAlignment.Companion;
        StringBuilder sb3 = new StringBuilder();
        sb3.append("Expected a JSON object for StackAlignment, got ");
        sb3.append(json);
        return (StackAlignment) companion.assertUnreachable(sb3.toString());
    }
}
