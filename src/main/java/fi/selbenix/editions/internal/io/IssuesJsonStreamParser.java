/*
 * Streams a JSON document of issues through Gson's JsonReader, builds one RemoteIssue per array
 * element and passes each accepted issue to the subclass through onRemoteIssue. parse opens the
 * reader. parseRemoteIssues accepts a bare array or an object holding an "issues" array, and
 * parseIssues loops over the elements. parseIssue reads each field and hands nested objects to
 * parseCover, parseIapProducts and parseVersionState. Before each issue the loop resets the
 * VariantSelector and sets mIssueParseOK to true. An issue is delivered only if that flag is still
 * true and its cover has a URL.
 */
package fi.selbenix.editions.internal.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class IssuesJsonStreamParser {
    /**
     * Fallback that parseIssue passes to ParseUtils.optString when reading "published_at"; it is
     * the Unix epoch written as an ISO 8601 timestamp.
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";
    private VariantSelector mVariantSelector;
    /**
     * Set to true by parseIssues before each issue and read once by parseIssue, after all of that
     * issue's keys, to decide whether the issue is delivered.
     */
    private boolean mIssueParseOK;

    /**
     * Running totals that are only ever incremented, so they accumulate across parse calls on one
     * instance; both appear in the warning logged for each skipped issue.
     */
    private int mNumIssuesParsed;
    private int mNumIssuesFailed;

    public IssuesJsonStreamParser(VariantSelector variantSelector) {
        // The selector is required because parseIssues calls reset() on it before every issue
        // without a null check.
        if (variantSelector == null)
            throw new IllegalArgumentException("variantHandler cannot be null");
        mVariantSelector = variantSelector;
    }

    /**
     * Called once per accepted issue while the reader is still inside that issue's object, just
     * before its closing brace. parseIssue calls endObject() right afterwards, so an
     * implementation must leave the reader at that position.
     */
    public abstract void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue);

    public void parse(InputStream inputStream) throws IOException {
        // An InputStreamReader built without a charset decodes the bytes with the platform default
        // charset.
        parse(new InputStreamReader(inputStream));
    }

    /**
     * Parses the JSON into RemoteIssue objects and delegates them to implemented onRemoteIssue
     * function.
     */
    public void parse(Reader reader) throws IOException {
        // close() also closes the given reader. It is reached whether or not parsing throws.
        JsonReader jsonReader = new JsonReader(reader);
        try {
            parseRemoteIssues(jsonReader);
        } finally {
            jsonReader.close();
        }
    }

    /**
     * Selects which variants are parsed.
     */
    public interface VariantSelector {
        /**
         * @param product Value of 'product' read from input JSON.
         * @return true if given variant is parsed, false otherwise
         */
        public boolean shouldParseVariant(String product);
        public void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);
        /**
         * parseIssues calls this before each issue is read, so selection state from one issue does
         * not carry over into the next.
         */
        public void reset();
    }

    /**
     * Reads a cover object, skipping unknown keys so the reader stays in step. Width and height
     * stay 0 when absent. Returns false when url is missing or empty, and the issue's cover fields
     * are then left unset, which makes parseIssue count the issue as failed.
     */
    private static boolean parseCover(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        String url = null;
        int width = 0;
        int height = 0;

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if ("url".equals(name)) {
                url = jsonReader.nextString();
            } else if ("width".equals(name)) {
                width = jsonReader.nextInt();
            } else if ("height".equals(name)) {
                height = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }

        // The object is closed before the URL check, so the reader sits past the cover even when
        // the method returns false.
        jsonReader.endObject();

        if (url == null || url.isEmpty()) {
            Log.error("URL is missing. issue: " + remoteIssue);
            return false;
        }

        remoteIssue.coverImageUrl = url;
        remoteIssue.coverImageSize = new IntSize(width, height);
        return true;
    }

    /**
     * Builds a fresh IapProducts that replaces any earlier one on the issue. Identifiers are
     * lowercased with Locale.US so the result does not depend on the device's default locale.
     */
    private static void parseIapProducts(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        IapProducts iapProducts = new IapProducts();

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if ("single_product_id".equals(name)) {
                iapProducts.singleProductIdentifier = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("bundle_product".equals(name)) {
                iapProducts.bundleProduct = jsonReader.nextString().toLowerCase(Locale.US);
            } else if ("play_purchases_description".equals(name)) {
                iapProducts.purchasesDescription = jsonReader.nextString();
            } else if ("play_subscription_products".equals(name)) {
                iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
            } else if ("purchases_description".equals(name)) {
                if (iapProducts.purchasesDescription == null) {
                    iapProducts.purchasesDescription = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            } else if ("subscription_products".equals(name)) {
                if (iapProducts.subscriptionProducts == null) {
                    iapProducts.subscriptionProducts = parseIapSubscriptionProducts(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            } else {
                jsonReader.skipValue();
            }
        }

        remoteIssue.iapProducts = iapProducts;

        jsonReader.endObject();
    }

    /**
     * Reads an array of subscription product objects. Missing keys leave the defaults (null,
     * false, 0), and [] yields an empty array rather than null.
     */
    private static IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader jsonReader) throws IOException {
        ArrayList<IapProducts.SubscriptionProduct> subscriptionProducts = new ArrayList<>();

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {
            IapProducts.SubscriptionProduct product = new IapProducts.SubscriptionProduct();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if ("kind".equals(name)) {
                    product.kind = jsonReader.nextString();
                } else if ("identifier".equals(name)) {
                    product.identifier = jsonReader.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(name)) {
                    product.autorenewing = jsonReader.nextBoolean();
                } else if ("months".equals(name)) {
                    product.months = jsonReader.nextInt();
                } else if ("product_tags".equals(name)) {
                    // Tags keep their input order and are not lowercased, unlike the identifier.
                    jsonReader.beginArray();

                    ArrayList<String> productTags = new ArrayList<>();

                    while(jsonReader.hasNext()) {
                        productTags.add(jsonReader.nextString());
                    }

                    jsonReader.endArray();

                    product.productTags = productTags.toArray(new String[productTags.size()]);
                } else {
                    jsonReader.skipValue();
                }
            }

            subscriptionProducts.add(product);

            jsonReader.endObject();
        }

        jsonReader.endArray();

        // Sorts ascending by months, so months 12, 1, 6 become 1, 6, 12; Collections.sort is
        // stable, so products with equal months keep their input order.
        sortSubscriptionProducts(subscriptionProducts);

        return subscriptionProducts.toArray(new IapProducts.SubscriptionProduct[subscriptionProducts.size()]);
    }

    private static void sortSubscriptionProducts(List<IapProducts.SubscriptionProduct> subscriptionProducts) {
        Collections.sort(subscriptionProducts,
                         (a, b) -> Integer.compare(a.months, b.months));
    }

    /**
     * Reads one issue object key by key; a repeated key overwrites the earlier value.
     * gotRemoteCoverImageOK starts false, so an issue with no "master_cover" key is rejected.
     */
    private void parseIssue(JsonReader jsonReader) throws IOException {
        RemoteIssue remoteIssue = new RemoteIssue();
        boolean gotRemoteCoverImageOK = false;

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if ("guid".equals(name)) {
                remoteIssue.guid = jsonReader.nextString();
            } else if ("name".equals(name)) {
                remoteIssue.name = jsonReader.nextString();
            } else if ("product_name".equals(name)) {
                remoteIssue.productName = jsonReader.nextString();
            } else if ("product_tag".equals(name)) {
                remoteIssue.productTag = jsonReader.nextString();
            } else if ("product".equals(name)) {
                remoteIssue.product = jsonReader.nextString();
            } else if ("org".equals(name)) {
                remoteIssue.organizationTag = jsonReader.nextString();
            } else if ("published_at".equals(name)) {
                remoteIssue.publishedAt = ParseUtils.optString(jsonReader, NO_PUBLISHED_AT);
            } else if ("iap_products".equals(name)) {
                parseIapProducts(jsonReader, remoteIssue);
            } else if ("master_cover".equals(name)) {
                gotRemoteCoverImageOK = parseCover(jsonReader, remoteIssue);
            } else if ("version_state".equals(name)) {
                parseVersionState(jsonReader, remoteIssue);
            } else if ("description".equals(name)) {
                // A null or other non-string description is skipped, which leaves the field null.
                if (jsonReader.peek() != JsonToken.STRING) {
                    jsonReader.skipValue();
                } else {
                    remoteIssue.description = jsonReader.nextString();
                }
            } else if ("is_available_free".equals(name)) {
                remoteIssue.isAvailableFree = jsonReader.nextBoolean();
            } else {
                jsonReader.skipValue();
            }
        }

        // The check runs only after every key has been read, so the cover may appear anywhere in
        // the object. A rejected issue is still read to its end, so the next array element parses
        // normally.
        if (!mIssueParseOK || !gotRemoteCoverImageOK) {
            mNumIssuesFailed++;
            Log.warn("issue is missing required data and is skipped, issue: " + remoteIssue + ", parsed: " +
                    mNumIssuesParsed + ", failed: " + mNumIssuesFailed);
        } else {
            mNumIssuesParsed++;
            onRemoteIssue(jsonReader, remoteIssue);
        }

        jsonReader.endObject();
    }

    private void parseIssues(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();

        while (jsonReader.hasNext()) {
            // The flag is re-armed for each element, so one issue's failure cannot reject the
            // next.
            mIssueParseOK = true;
            mVariantSelector.reset();
            parseIssue(jsonReader);
        }

        jsonReader.endArray();
    }

    private void parseRemoteIssues(JsonReader jsonReader) throws IOException {
        /*
         * Accepts either a bare array of issues or an object wrapping the array in "issues".
         */

        JsonToken token = jsonReader.peek();

        if (token == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                // Other top-level keys are skipped. An object without "issues" produces no
                // callbacks, and each repeated "issues" key is parsed in turn.
                if ("issues".equals(name)) {
                    parseIssues(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            parseIssues(jsonReader);
        } else {
            // A scalar or empty-valued top level is rejected with an unchecked
            // JsonSyntaxException; the finally block in parse still closes the reader.
            throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
        }
    }

    /**
     * Reads the two version numbers, which stay 0 when their keys are absent.
     */
    private static void parseVersionState(JsonReader jsonReader, RemoteIssue remoteIssue) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();

            if ("metadata_version".equals(name)) {
                remoteIssue.metadataVersion = jsonReader.nextInt();
            } else if ("package_version".equals(name)) {
                remoteIssue.packageVersion = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
    }
}
