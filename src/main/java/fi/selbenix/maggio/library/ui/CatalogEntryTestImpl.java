/*
 * Holds one catalog entry in memory, built either from explicit constructor values or from a
 * Parcel, and answers the CatalogEntry queries from those fields. The publish date is parsed from
 * its string in both constructors and is never written to the parcel, so the string is the only
 * stored form. The entry always reports that it is not on disk: isOnDisk and
 * isReadyToBePreparedForPresentation return false, and getDownloadDate and getOrganizationTag
 * return null. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order for a round trip to work.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl implements Parcelable, CatalogEntry {
    /**
     * Parcelable needs this static to rebuild entries: createFromParcel defers to the Parcel
     * constructor, and newArray returns an array of the requested size with every slot null.
     */
    public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel in) {
            return new CatalogEntryTestImpl(in);
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };

    public final Uri uri;
    private final String mGuid;
    public final String encryptionIv;
    public final String processState;
    private final Date mPublishDate;
    /**
     * Kept alongside mPublishDate because only the string travels through the parcel, and the date
     * is rebuilt from it.
     */
    private final String mPublishDateString;
    private final String mProductTag;
    private final String mProduct;
    public final String   singleProductIdentifier;
    public final String   bundleProductIdentifier;
    @Nullable
    public final String[] subscriptionProductIdentifiers;
    public final String   purchasesDescription;
    private final String      mProductName;
    private final String      mName;
    private final String      mDescription;
    private final String      mCoverImageUrl;
    private final IntSize mCoverImageSize;
    public final  boolean     isAvailableFree;

    public CatalogEntryTestImpl(Uri uri, String guid, String encryptionIv, String processState, String publishDateString, String productTag, String product, String singleProductIdentifier, String bundleProductIdentifier, @Nullable String[] subscriptionProductIdentifiers, String purchasesDescription, String productName, String name, String description, String coverImageUrl, IntSize coverImageSize, boolean isAvailableFree) {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDateString;
        mProductTag = productTag;
        mProduct = product;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;
        // Parsed last, after the string field is set. What a null or malformed string yields
        // depends on DateFormatProvider.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering one side without
     * the other shifts every later value into the wrong field.
     */
    public CatalogEntryTestImpl(Parcel in) {
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        mGuid = in.readString();
        encryptionIv = in.readString();
        processState = in.readString();
        mPublishDateString = in.readString();
        mProductTag = in.readString();
        mProduct = in.readString();
        singleProductIdentifier = in.readString();
        bundleProductIdentifier = in.readString();
        // A null array written by writeStringArray comes back as null here, so the nullable
        // subscription list survives the round trip.
        subscriptionProductIdentifiers = in.createStringArray();
        purchasesDescription = in.readString();
        mProductName = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mCoverImageUrl = in.readString();
        mCoverImageSize = (IntSize)in.readValue(IntSize.class.getClassLoader());
        // The flag travels as a byte, 1 for true and 0 for false. Any non-zero byte reads as true.
        isAvailableFree = in.readByte() != 0;
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isOnDisk() {
        return false;
    }

    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        return false;
    }

    @Override
    public UUID getUuid() {
        // Parsed on every call, not stored. A guid that is not in UUID text form makes
        // UUID.fromString throw IllegalArgumentException.
        return UUID.fromString(mGuid);
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public String getProduct() {
        return mProduct;
    }

    @Nullable
    @Override
    public String getSingleProductIdentifier() {
        return singleProductIdentifier;
    }

    @Nullable
    @Override
    public String getBundleProductIdentifier() {
        return bundleProductIdentifier;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True as soon as any of the three identifiers is non-null. An empty subscription array
        // still counts: with only subscriptions set to an empty array, the result is true.
        return singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null;
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    @Override
    public String getPurchasesDescription() {
        return purchasesDescription;
    }

    @Nullable
    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return subscriptionProductIdentifiers;
    }

    @Override
    public String getOrganizationTag() {
        return null;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Nullable
    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Nullable
    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public String toString() {
        // Lists the stored strings but leaves out mProduct, isAvailableFree and the parsed date.
        // The publish date shown is the raw string.
        return "CatalogEntryTestImpl{"
                + "uri=" + uri
                + ", guid='" + mGuid + '\''
                + ", encryptionIv='" + encryptionIv + '\''
                + ", processState='" + processState + '\''
                + ", publishDate='" + mPublishDateString + '\''
                + ", productTag='" + mProductTag + '\''
                + ", singleProductIdentifier='" + singleProductIdentifier + '\''
                + ", bundleProductIdentifier='" + bundleProductIdentifier + '\''
                + ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers)
                + ", purchasesDescription='" + purchasesDescription + '\''
                + ", productName='" + mProductName + '\''
                + ", name='" + mName + '\''
                + ", description='" + mDescription + '\''
                + ", coverImageUrl='" + mCoverImageUrl + '\''
                + ", coverImageSize=" + mCoverImageSize
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag with the Uri and, below, with the cover size, so readValue
        // in the Parcel constructor can restore each through its class loader.
        dest.writeValue(uri);
        dest.writeString(mGuid);
        dest.writeString(encryptionIv);
        dest.writeString(processState);
        dest.writeString(mPublishDateString);
        dest.writeString(mProductTag);
        dest.writeString(mProduct);
        dest.writeString(singleProductIdentifier);
        dest.writeString(bundleProductIdentifier);
        dest.writeStringArray(subscriptionProductIdentifiers);
        dest.writeString(purchasesDescription);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mCoverImageUrl);
        dest.writeValue(mCoverImageSize);
        // Stored as a byte because the boolean is written as 1 or 0, matching the readByte check
        // in the Parcel constructor.
        dest.writeByte((byte) (isAvailableFree ? 1 : 0));
    }
}
