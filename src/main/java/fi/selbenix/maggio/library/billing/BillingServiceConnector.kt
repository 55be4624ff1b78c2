package fi.selbenix.maggio.library.billing

import com.android.billingclient.api.BillingClient

/** Names the app store's product types use in the purchase JSON sent to the distribution service. */
object BillingServiceConnector {
    /**
     * The key a purchase of [type] goes under in the Dist purchase JSON ("singles" or
     * "subscriptions", as in the restore JSON); null for an unknown type.
     */
    @JvmStatic
    fun getDistKeyForType(type: String?): String? = when (type) {
        BillingClient.ProductType.INAPP -> "singles"
        BillingClient.ProductType.SUBS -> "subscriptions"
        else -> null
    }
}
