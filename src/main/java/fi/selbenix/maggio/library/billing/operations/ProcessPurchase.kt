/*
 * Turns a Play Billing purchase-flow result into one callback on a DistProcessPurchaseResult
 * listener. processPurchaseForDist maps the response code to a pre-check result and, for an OK
 * result with exactly one purchase, acknowledges that purchase when it is not yet acknowledged. It
 * then wraps the purchase's original JSON in an array under a key chosen by product type and
 * delivers the resulting string on the UI executor.
 */
@file:JvmName("ProcessPurchase")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

fun preCheckPurchaseResult(result: BillingResult?): PurchasePreCheckResult {
    if (result == null) {
        return PurchasePreCheckResult.FAILED
    }
    return PurchasePreCheckResult.fromInt(result.responseCode)
}

/**
 * An already acknowledged purchase skips the acknowledge call, and the incoming result is emitted
 * unchanged.
 */
private fun acknowledgePurchaseIfNeeded(client: BillingClient, result: BillingResult, purchase: Purchase): Single<BillingResult> {
    val purchaseAcknowledged = purchase.isAcknowledged()
    return if (purchaseAcknowledged) {
        Single.just(result)
    } else {
        acknowledgePurchase(client, purchase)
    }
}

fun processPurchaseForDist(billingClient: BillingClient, inAppBillingProduct: InAppBillingProduct, billingResult: BillingResult, purchases: List<Purchase>?, processPurchaseResult: DistProcessPurchaseResult) {
    val purchaseResult = preCheckPurchaseResult(billingResult)
    // A cancel or an error comes with no purchases, so only an OK result needs exactly one.
    if (purchaseResult == PurchasePreCheckResult.OK && (purchases == null || purchases.size != 1)) {
        processPurchaseResult.purchaseProcessingFailed()
        return
    }
    when (purchaseResult) {
        PurchasePreCheckResult.CANCELED -> processPurchaseResult.purchaseCanceled()
        PurchasePreCheckResult.OK -> {
            // The guard above has already rejected a null or wrongly sized list, so here the list
            // holds exactly one purchase and the !! cannot throw.
            val purchase = purchases!![0]
            // The mapping runs only after acknowledgement succeeds. An acknowledge error or the
            // "Invalid type" exception both end in purchaseProcessingFailed.
            acknowledgePurchaseIfNeeded(billingClient, billingResult, purchase).map {
                val purchaseJson = JSONObject(purchase.getOriginalJson())
                val purchasesJsonArray = JSONArray()
                purchasesJsonArray.put(purchaseJson)

                val dist = JSONObject()
                val distKey = BillingServiceConnector.getDistKeyForType(inAppBillingProduct.type)
                if (distKey.isNullOrBlank()) {
                    throw Exception("Invalid type")
                }
                dist.put(distKey, purchasesJsonArray)
                // Example: with distKey "k" the string is {"k":[{...purchase JSON...}]}, one key
                // holding a one-element array.
                dist.toString()
            }.observeOn(Schedulers.from(ExecutorPool.uiExecutor)).subscribeBy(onError = {
                processPurchaseResult.purchaseProcessingFailed()
            }, onSuccess = { purchaseInfo ->
                processPurchaseResult.purchaseProcessedForDist(purchaseInfo)
            })
        }
        else -> processPurchaseResult.purchaseProcessingFailed()
    }

}
