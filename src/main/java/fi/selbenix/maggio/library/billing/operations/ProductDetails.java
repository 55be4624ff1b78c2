/*
 * Fetches billing product details for a list of identifiers and reports them, in the requested
 * order, through an UpdateProductsResult callback. updateSingleProductDetails wraps one identifier
 * in a list and delegates to updateProductDetails, which either feeds a locally built result
 * straight into its listener or starts an asynchronous query with that listener. The listener
 * passes the response to onProductDetailsResponse, which parses it, reorders it with sortProducts
 * and posts success or failure. Both outcomes go through the ExecutorPool UI executor, so the
 * callback never runs on the thread that received the response.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ProductDetails {

    public interface UpdateProductsResult {
        void productsUpdated(ArrayList<InAppBillingProduct> products);
        void productUpdateFailed();
    }

    public static void updateSingleProductDetails(BillingClient client, String billingTypeSubscription, String product, UpdateProductsResult updateResult){
        ArrayList<String> arrayListOfOneProductName = new ArrayList<>();
        arrayListOfOneProductName.add(product);
        updateProductDetails(client, billingTypeSubscription, arrayListOfOneProductName, updateResult);
    }

    /**
     * Preconditions: a
     * null type or an empty identifier throws, and no callback follows. Any other problem ends in
     * productUpdateFailed.
     */
    public static void updateProductDetails(BillingClient client, String billingTypeSubscription, ArrayList<String> products, UpdateProductsResult updateResult){
        Log.debug("Updating products:");
        for (String product : products) {
            Log.debug(product);
        }

        // The query is built from this copy, while the listener keeps the caller's list and reads
        // it for ordering only when the response arrives.
        ArrayList<String> clonedList = new ArrayList<>(products);
        // This check comes before the isEmpty branch below because TextUtils.isEmpty also returns
        // true for null; without it, a null type would end in a posted DEVELOPER_ERROR failure
        // instead of an exception. It also comes before the readiness check, so it throws even
        // with a disconnected client.
        if (billingTypeSubscription == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }

        SkuDetailsResponseListener listener = (billingResult, skuDetailsList) ->
                onProductDetailsResponse(products, updateResult, billingResult, skuDetailsList);

        // Runs the SKU details query on the billing client
        // In this branch and the empty-type branch, the listener runs synchronously on the
        // caller's thread with a null list, which becomes a posted failure.
        if (!client.isReady()) {
            // Readiness is checked before the type, so a disconnected client with an empty type
            // reports SERVICE_DISCONNECTED rather than DEVELOPER_ERROR.
            listener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build(), null);
        } else if (TextUtils.isEmpty(billingTypeSubscription)) {
            Log.warn("Please fix the input params. SKU type can't be empty.");
            listener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                    .setDebugMessage("SKU type can't be empty.").build(), null);
        } else {
            ArrayList<String> skus = new ArrayList<>();
            for (String sku : clonedList) {
                // Identifiers are validated only on this branch, so with a disconnected client or
                // an empty type an empty identifier does not throw and the call ends in
                // productUpdateFailed.
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skus.add(sku);
            }
            // When the request cannot be made, the client tells the listener with its result and
            // no list.
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
                    .setType(billingTypeSubscription).build(), listener);
        }
    }

    /**
     * A null list always means failure. With a list present, parseProductResult decides whether
     * the response code still yields products, and only its null return counts as failure.
     */
    private static void onProductDetailsResponse(ArrayList<String> products, UpdateProductsResult updateResult, BillingResult billingResult, List skuDetailsList) {
        if (skuDetailsList != null) {
            ArrayList<InAppBillingProduct> parsed = ParseProductDetails.parseProductResult(billingResult.getResponseCode(), skuDetailsList);
            if (parsed != null) {
                postSuccess(updateResult, sortProducts(products, parsed));
            } else {
                postFailure(updateResult);
            }
        } else {
            postFailure(updateResult);
        }
    }

    private static void postFailure(UpdateProductsResult updateResult) {
        Executor uiExecutor = ExecutorPool.INSTANCE.getUiExecutor();
        uiExecutor.execute(updateResult::productUpdateFailed);
    }


    private static void postSuccess(UpdateProductsResult updateResult, ArrayList<InAppBillingProduct> products) {
        Executor uiExecutor = ExecutorPool.INSTANCE.getUiExecutor();
        uiExecutor.execute(() -> updateResult.productsUpdated(products));
    }

    /**
     * Takes the first product whose identifier equals each requested name, in the order of the
     * names. Unrequested products are dropped and unmatched names are skipped: names [b, x, a]
     * with parsed [a, b, c] give [b, a], and a name listed twice adds the same product twice.
     */
    private static ArrayList<InAppBillingProduct> sortProducts(ArrayList<String> productNames, ArrayList<InAppBillingProduct> products) {
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();
        for (String productName : productNames) {
            for (InAppBillingProduct product : products) {
                if (productName.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }
        return sortedProducts;
    }

}
