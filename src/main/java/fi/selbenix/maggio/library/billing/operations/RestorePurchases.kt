/*
 * Gathers the owned in-app products and subscriptions from the billing client and reports them as
 * one JSON string. Each asynchronous query is wrapped in a Single, the two are zipped and
 * combined, and the outcome reaches a RestorePurchasesResult on the UI scheduler. If either query
 * fails, the listener gets restoreFailed.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import org.json.JSONArray
import org.json.JSONObject

object RestorePurchases {
    interface RestorePurchasesResult {
        fun restoreFailed()
        fun restoredSuccessfully(jsonString:String)
    }

    private fun getPurchases(client: BillingClient, type: String):  Single<JSONArray> {
        return Single.create { singleEmitter ->
            val queryPurchasesParams =  QueryPurchasesParams.newBuilder().setProductType(type).build()
            // The emitter is completed only from the billing callback, so the Single finishes only
            // when queryPurchasesAsync answers.
            client.queryPurchasesAsync(queryPurchasesParams) { result, purchases -> onPurchasesResult(singleEmitter, type, result, purchases) }
        }
    }

    private fun onPurchasesResult(emitter: SingleEmitter<JSONArray>, type: String, result: BillingResult, purchases: MutableList<Purchase>) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            emitter.onError(Exception("Could not get purchases for type: $type"))
            return
        }
        // If a purchase's original JSON cannot be parsed, the JSONObject constructor throws. That
        // becomes an error instead of a partly filled array.
        try {
            val jsonArray = JSONArray()
            for (purchase in purchases) {
                jsonArray.put(JSONObject(purchase.getOriginalJson()))
            }
            emitter.onSuccess(jsonArray)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    private fun combinePurchases(singlePurchases: JSONArray, subscriptions: JSONArray): String {
        // Example: one in-app purchase and no subscriptions gives
        // {"singles":[{...}],"subscriptions":[]}. With both arrays empty, an empty string is
        // returned instead of an object.
        return if (singlePurchases.length() > 0 || subscriptions.length() > 0) {
            val jsonObject = JSONObject()
            jsonObject.put("singles", singlePurchases)
            jsonObject.put("subscriptions", subscriptions)
            jsonObject.toString()
        } else
            ""
    }

    @JvmStatic
    fun restorePurchasesForDist(billingClient: BillingClient, restorePurchasesResult: RestorePurchasesResult) {
        val purchasesFlow = getPurchases(billingClient, "inapp")
        val subscriptionsFlow = getPurchases(billingClient, "subs")
        val combinedFlow = Single.zip(purchasesFlow, subscriptionsFlow, ::combinePurchases).observeOn(UiScheduler.scheduler)
        combinedFlow.subscribeBy(onError = {
            restorePurchasesResult.restoreFailed()
        }, onSuccess = { result ->
            restorePurchasesResult.restoredSuccessfully(result)
        })
    }
}
