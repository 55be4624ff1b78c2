/*
 * Holds an issue's in-app purchase products, with @SerializedName giving the JSON keys.
 * IssuesJsonStreamParser fills the fields by hand, lowercases the identifiers and sorts
 * subscriptionProducts by months. getSubscriptionProductIdentifiersCsv joins the subscription
 * identifiers into one string.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    @SerializedName("bundle_product")
    public String bundleProduct;

    @SerializedName("purchases_description")
    public String purchasesDescription;

    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;

    /**
     * Returns null when subscriptionProducts is null and an empty string for an empty array.
     * Otherwise it joins the identifiers with commas and no spaces, so "m1" and "m12" give
     * "m1,m12". A null identifier appears as the text "null".
     */
    public String getSubscriptionProductIdentifiersCsv() {
        if (subscriptionProducts == null) {
            return null;
        }

        StringBuilder csvBuilder = new StringBuilder();

        for (int i = 0; i < subscriptionProducts.length; i++) {
            if (i > 0) {
                csvBuilder.append(",");
            }

            csvBuilder.append(subscriptionProducts[i].identifier);
        }

        return csvBuilder.toString();
    }

    /**
     * Shows only the single and bundle identifiers, not descriptions, subscriptions or groups.
     */
    @Override
    public String toString() {
        return "IapProducts" +
                " {" +
                "singleProductIdentifier=" + this.singleProductIdentifier +
                ", bundleProduct=" + "'" + this.bundleProduct + "'" +
                "}";
    }

    public static class SubscriptionProduct {
        public boolean autorenewing;
        public String identifier;
        public int months;
        public String kind;

        @SerializedName("product_tags")
        public String[] productTags;

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }
    }

    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }
}
