/*
 * Wraps an array of per-product access descriptions and converts it to and from JSON shaped as
 * {"product_access":[...]} through Gson. Both constructors run validate, so each instance holds a
 * non-null array in which every description has a non-empty product tag. getDescription then looks
 * up entries by that tag.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation {
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    private final ProductAccess mProductAccess;

    public ProductAccessInformation(String json) {
        mProductAccess = gson().fromJson(json, ProductAccess.class);

        validate();
    }

    public ProductAccessInformation(Description[] descriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = descriptions;

        validate();
    }

    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }

    /**
     * Throws IllegalStateException when the array is missing or any entry's product_tag is null or
     * empty; an empty array passes.
     */
    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }

        for (Description pad : mProductAccess.productAccessDescriptions) {
            if ((pad.productTag == null) || (pad.productTag.length() == 0)) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    /**
     * Scans the array in order and returns the first description whose tag equals productTag, so
     * with duplicate tags the earliest one wins; returns null when none matches.
     */
    public Description getDescription(String productTag) {
        for (Description d : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(d.productTag)) {
                return d;
            }
        }

        return null;
    }

    public static class ProductAccess {
        @SerializedName(KEY_PRODUCT_ACCESS)
        public Description[] productAccessDescriptions;

        private ProductAccess() {}
    }

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;

        public String message;

        public boolean access;

        @SerializedName("action_url")
        public String actionUrl;

        @SerializedName("action_title")
        public String actionTitle;
    }

    /**
     * Builds a new Gson with default settings on every call.
     */
    private static Gson gson() {
        return new GsonBuilder().create();
    }
}
