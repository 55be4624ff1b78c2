package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    /**
     * The products of a SKU details answer; null when the store did not answer OK or an entry is not
     * a SkuDetails.
     */
    @JvmStatic
    fun parseProductResult(responseCode: Int, skuDetailsList: List<*>): ArrayList<InAppBillingProduct>? {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.warn("Product details query failed: $responseCode")
            return null
        }
        val products = ArrayList<InAppBillingProduct>()
        for (details in skuDetailsList) {
            if (details !is SkuDetails) {
                return null
            }
            products.add(
                InAppBillingProduct(details.sku, details.title, details.description, details.price, details.type, details)
            )
        }
        return products
    }
}
