/*
 * Lists every configured subscription product as PURCHASED when a purchased subscription shares
 * its identifier, otherwise as UNKNOWN; the list is rebuilt on each read.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.IapProducts

class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val iapProducts: IapProducts,
) : PurchaseInfoProvider {
    /**
     * Gives an empty list when no subscription products are configured.
     */
    override val allProducts: Collection<SimpleIapProduct>
        get() = iapProducts.subscriptionProducts?.map { product ->
            val productId = product.identifier
            // A null purchase record counts as no subscriptions, and the gateway is read again for
            // each product.
            val isPurchased = purchasedProductsGateway.purchasedProducts?.subscriptions.orEmpty()
                .any { it.productId == productId }
            val entitlement = if (isPurchased) {
                SimpleIapProduct.State.PURCHASED
            } else {
                SimpleIapProduct.State.UNKNOWN
            }
            SimpleIapProduct(productId, entitlement)
        } ?: listOf()
}
