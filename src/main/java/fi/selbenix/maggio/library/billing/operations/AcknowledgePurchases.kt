@file:JvmName("AcknowledgePurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.rxjava.Single

/**
 * Acknowledges [purchase] with the app store (an unacknowledged purchase is refunded after three
 * days). Emits the store's result when it is OK; any other result is an error.
 */
fun acknowledgePurchase(client: BillingClient, purchase: Purchase): Single<BillingResult> =
    Single.create { emitter ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                emitter.onSuccess(result)
            } else {
                emitter.tryOnError(Exception("Acknowledge failed: ${result.responseCode} ${result.debugMessage}"))
            }
        }
    }
