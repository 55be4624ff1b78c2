package fi.selbenix.editions.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.utils.AndroidVersionUtils;

/**
 * A singleton class providing information about which products the current user
 * can access. It's also responsible for storing the information about those accesses.
 */
public enum ProductAccessInformationProvider {
    INSTANCE;

    private static final String KEY_PREFIX = "fi.selbenix.editions.internal.model.ProductAccessInformationProvider.";
    private static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    private ProductAccessInformation mProductAccessInformation;
    private SharedPreferences mPreferences;

    private UpdateListener mUpdateListener;

    public interface UpdateListener {
        /**
         * Called when new product access information has been set with provider. When the
         * listener is called, getProductAccessInformation() will always return the newest information.
         */
        public void onProductAccessUpdated();
    }

    /**
     * Call once before usage
     */
    public void configure(Context context) {
        // Only the first context is used; later calls do nothing. The getter and setters all
        // dereference mPreferences, so this must run first.
        if (mPreferences == null) {
            mPreferences = AndroidVersionUtils.legacyPreferences(context);
        }
    }

    /**
     * Get the current user's access as an interface. This will read the information from permanent
     * storage, if necessary. Subsequent calls will read from this in-memory access information.
     *
     * @return The information, or null if not found.
     */
    public ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null)
                return  mProductAccessInformation;

            // Parsing happens lazily under the lock, so concurrent first readers parse only once.
            // Stored JSON that fails validation throws here and nothing is cached, so each later
            // call retries.
            String json = mPreferences.getString(KEY_PRODUCT_ACCESS, null);
            if (json == null)
                return null;

            mProductAccessInformation = new ProductAccessInformation(json);
            return mProductAccessInformation;
        }
    }

    /**
     * Write updated product access information in interface-form into permanent storage.
     */
    public void setProductAccessInformation(ProductAccessInformation productAccessInformation) {
        String json = productAccessInformation.getJsonRepresentation();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();

        synchronized (this) {
            mProductAccessInformation = productAccessInformation;
        }

        postUpdate();
    }

    /**
     * Write updated product access information in string-form into permanent storage.
     */
    public void setProductAccessInformation(String json) {
        if (json != null) {
            mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
        } else {
            mPreferences.edit().remove(KEY_PRODUCT_ACCESS).apply();
        }

        synchronized (this) {
            // The cache is cleared rather than filled, so the string is parsed only on the next
            // read. A null removes the stored key, and that read returns null.
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    private void postUpdate() {
        // The listener runs later on the main thread, after the cache update. It is looked up at
        // run time, so whichever listener is set then gets the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        });
    }

    /**
     * Holds a single listener; setting another replaces it and null clears it.
     */
    public void setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
    }
}
