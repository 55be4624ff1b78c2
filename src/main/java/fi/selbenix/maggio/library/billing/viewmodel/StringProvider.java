/*
 * Supplies the display strings for an in-app purchase screen. The issue and purchases descriptions
 * are returned exactly as they were given to the constructor. getTitle joins the product name and
 * the name. Button labels and error messages are looked up through the LocaleContext, and some of
 * them are formatted with a product's title and price. The products type given to the constructor
 * decides which single-purchase wording a product that is not a bundle gets.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import com.foreignpolicy.android.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StringProvider {
    private final String mIssueDescription;
    private final LocaleContext mLocaleContext;
    private final String mName;
    private final String mProductName;
    /**
     * Holds PRODUCT_TYPE_MAGAZINE or PRODUCT_TYPE_BOOK. Any other value is accepted and leads to
     * the unknown single-purchase label.
     */
    private final int mProductsType;
    private final String mPurchasesDescription;
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription, String productName, String name, int productsType) {
        this.mLocaleContext = localeContext;
        this.mIssueDescription = issueDescription;
        this.mPurchasesDescription = purchasesDescription;
        this.mProductName = productName;
        this.mName = name;
        this.mProductsType = productsType;
    }

    /**
     * Joins the two names without repeating a prefix. With productName "Weekly" and name "Weekly
     * 12", the name is returned unchanged. With name "Issue 12", the result is "Weekly Issue 12".
     * When only one of the two is null, the other is returned. The result is null only when both
     * are null.
     */
    public String getTitle() {
        String productName = this.mProductName;
        if (productName == null && this.mName == null) {
            return null;
        }
        if (productName == null) {
            return this.mName;
        }
        String name = this.mName;
        if (name == null) {
            return productName;
        }
        if (name.startsWith(productName)) {
            return this.mName;
        }
        return this.mProductName + " " + this.mName;
    }

    public String getIssueDrescription() {
        return this.mIssueDescription;
    }

    public String getPurchasesDescription() {
        return this.mPurchasesDescription;
    }

    /**
     * A bundle product is labelled with its own title and price, and the products type is ignored.
     * Every other product gets a localized label that is formatted with the price only.
     */
    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        }
        // Any other products type falls back to the unknown label.
        return this.mProductsType == PRODUCT_TYPE_MAGAZINE ? this.mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price) : this.mProductsType == PRODUCT_TYPE_BOOK ? this.mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price) : this.mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
    }

    /**
     * The resource is formatted with the product title as the first argument and the price as the
     * second.
     */
    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        return this.mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getRestoreButtonTitle() {
        return this.mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getSignInButtonTitle() {
        return this.mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return this.mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getSubscriptionProductUpdateFailed() {
        return this.mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    public String getStartPurchaseFailed() {
        return this.mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getPurchaseProcessingFailed() {
        return this.mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getRestoreFailed() {
        return this.mLocaleContext.getString(R.string.ui_detail_error_restore);
    }
}
