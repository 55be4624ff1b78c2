package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient.BillingResponseCode

/** The first look at a purchase flow's result code. */
enum class PurchasePreCheckResult {
    OK,
    CANCELED,

    /** The user already owns the product (a restore can bring it back). */
    ALREADY_OWNED,
    FAILED;

    companion object {
        @JvmStatic
        fun fromInt(responseCode: Int): PurchasePreCheckResult = when (responseCode) {
            BillingResponseCode.OK -> OK
            BillingResponseCode.USER_CANCELED -> CANCELED
            BillingResponseCode.ITEM_ALREADY_OWNED -> ALREADY_OWNED
            else -> FAILED
        }
    }
}

/** Where processPurchaseForDist reports a purchase's end. */
interface DistProcessPurchaseResult {
    fun purchaseCanceled()
    fun purchaseProcessingFailed()

    /** [purchaseInfo] is `{"<distKey>":[purchase JSON]}` for the distribution service. */
    fun purchaseProcessedForDist(purchaseInfo: String)
}
