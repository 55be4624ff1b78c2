/*
 * Holds one issue offered by the server, with @SerializedName giving the JSON keys.
 * IssuesJsonStreamParser fills most fields directly, including the cover fields and the version
 * numbers it reads from a nested "version_state" object. The nested Variant describes one
 * downloadable form of the issue and has a copy constructor that produces an independent copy.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

public class RemoteIssue {
    /**
     * IssuesJsonStreamParser sets none of id, createdAt, updatedAt or isPublished, so after stream
     * parsing they keep their defaults.
     */
    public int id;
    public String guid;
    public String name;

    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("product_tag")
    public String productTag;

    @SerializedName("product")
    public String product;

    @SerializedName("org")
    public String organizationTag;

    @SerializedName("published")
    public boolean isPublished;

    /**
     * IssuesJsonStreamParser supplies NO_PUBLISHED_AT as the fallback when reading this key.
     */
    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    @SerializedName("is_available_free")
    public boolean isAvailableFree;

    /* parsed from "master_cover" */
    public String coverImageUrl;
    /**
     * Built from the cover's width and height; either is 0 when the JSON left it out.
     */
    public IntSize coverImageSize;

    public Variant variant; /* only one */

    /**
     * metadataVersion and packageVersion come from "metadata_version" and "package_version" inside
     * "version_state", and stay 0 when absent.
     */
    public int metadataVersion;

    public int packageVersion;

    /**
     * UUID.fromString throws IllegalArgumentException for text not in UUID form and
     * NullPointerException when guid is null, so call this only once guid has been set.
     */
    public UUID getUuid() {
        return UUID.fromString(this.guid);
    }

    /**
     * Leaves out product, organizationTag and isAvailableFree.
     */
    @Override
    public String toString() {
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }

    public static class Variant {
        public String name;

        /**
         * The sizes are long, so values above Integer.MAX_VALUE bytes still fit.
         */
        public long archiveSize;
        public String archiveUrl;
        public String iv;
        public String key;

        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        public Variant() {
        }

        /**
         * Copies the fields one by one. Every field is a primitive or an immutable String, so
         * later changes to either object do not affect the other. A field added to Variant must
         * also be added here, or copies keep its default value.
         */
        public Variant(Variant original) {
            this.name = original.name;
            this.archiveSize = original.archiveSize;
            this.archiveUrl = original.archiveUrl;
            this.iv = original.iv;
            this.key = original.key;
            this.sourceIv = original.sourceIv;
            this.metadataSize = original.metadataSize;
            this.metadataUrl = original.metadataUrl;
            this.sourceHash = original.sourceHash;
            this.sourceSize = original.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }
}
