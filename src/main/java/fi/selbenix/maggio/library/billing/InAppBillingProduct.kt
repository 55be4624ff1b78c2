package fi.selbenix.maggio.library.billing

import com.android.billingclient.api.SkuDetails

/**
 * A product as the app store describes it: [identifier] (the SKU), its localized [title],
 * [description] and formatted [price], and its [type] ("inapp" or "subs").
 * [bundleProduct] marks the app's bundle product (a one-off purchase of several issues).
 */
class InAppBillingProduct @JvmOverloads constructor(
    @JvmField val identifier: String,
    @JvmField val title: String,
    @JvmField val description: String,
    @JvmField val price: String,
    @JvmField val type: String,
    @JvmField val skuDetails: SkuDetails?,
    private val bundleProduct: Boolean = false,
) {
    fun isBundleProduct(): Boolean = bundleProduct

    /** The same product marked as the app's bundle product. */
    fun asBundleProduct(): InAppBillingProduct =
        InAppBillingProduct(identifier, title, description, price, type, skuDetails, true)

    override fun toString() = "InAppBillingProduct($identifier, $type, $price)"
}
