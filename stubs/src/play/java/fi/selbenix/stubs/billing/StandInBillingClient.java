// Stand-in for Google Play's billing service (the Play Store app that the Play Billing library talks to), which is not
// rebuilt: the host hands it to the app in place of the library's client (src/test/.../host/PlayFakes.java).
package fi.selbenix.stubs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store's side of billing for one client: the products are those of the store's catalogue file (billing/products.json
 * of the data folder: the ids the app config and the catalogue name, each with its type, title and price), answered as
 * the store answers SKU details. Nobody here has paid: there are no purchases to restore, and a purchase shows the
 * product and its price as the store's purchase sheet does, then ends not bought (no payment can be taken here) or
 * canceled.
 */
public final class StandInBillingClient extends BillingClient {
    private final PurchasesUpdatedListener listener;
    private final File catalogue;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    public StandInBillingClient(PurchasesUpdatedListener listener, File catalogue) {
        this.listener = listener;
        this.catalogue = catalogue;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    /** The catalogue's products of [type] ("inapp" or "subs") among [ids], as the store describes them. */
    private List<SkuDetails> skuDetails(String type, List<String> ids) throws Exception {
        JSONArray products = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("products");
        List<SkuDetails> found = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("type").equals(type) && ids.contains(product.getString("productId"))) {
                found.add(new SkuDetails(product.toString()));
            }
        }
        return found;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> {
            try {
                responseListener.onSkuDetailsResponse(ok(), skuDetails(params.getSkuType(), params.getSkusList()));
            } catch (Exception e) {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, String.valueOf(e)), null);
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<Purchase>()));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        queryPurchasesAsync((QueryPurchasesParams) null, responseListener);
    }

    /**
     * The store's purchase sheet: the product's title and price, Buy and Cancel. Buy ends in an error (no payment can be
     * taken here), Cancel in the user's cancel; either way nothing is bought.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails product = askedProduct(params);
        if (product == null) return result(BillingResponseCode.ITEM_UNAVAILABLE, "no such product");
        new AlertDialog.Builder(activity)
                .setTitle(product.getTitle())
                .setMessage(product.getPrice())
                .setPositiveButton("Buy", (dialog, which) -> listener.onPurchasesUpdated(
                        result(BillingResponseCode.ERROR, "no payment can be taken here"), null))
                .setNegativeButton("Cancel", (dialog, which) -> listener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, ""), null))
                .setCancelable(false)
                .show();
        return ok();
    }

    /** The SKU details the app put in the flow's parameters (the store reads them from the request it is sent). */
    private static SkuDetails askedProduct(BillingFlowParams params) {
        for (Field field : BillingFlowParams.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                if (field.get(params) instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof SkuDetails sku) {
                    return sku;
                }
            } catch (ReflectiveOperationException e) {
                // not this field
            }
        }
        return null;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    // What the app does not use: answered as a store without these features.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        main.post(() -> responseListener.onProductDetailsResponse(
                result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "SKU details only"), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        main.post(() -> responseListener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        queryPurchaseHistoryAsync((QueryPurchaseHistoryParams) null, responseListener);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, ""), params.getPurchaseToken()));
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        main.post(() -> l.onAlternativeBillingOnlyTokenResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, ""), null));
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        main.post(() -> l.onExternalOfferReportingDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, ""), null));
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
        main.post(() -> l.onBillingConfigResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, ""), null));
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        main.post(() -> l.onAlternativeBillingOnlyAvailabilityResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "")));
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        main.post(() -> l.onExternalOfferAvailabilityResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "")));
    }
}
