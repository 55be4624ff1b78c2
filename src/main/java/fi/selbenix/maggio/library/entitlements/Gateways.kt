package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct

/** Gives the stored "Basic …" authorization of the signed-in user, if any. */
interface BasicAuthGateway {
    fun getBasicAuth(): String?
}

/** Reads and stores the user's access token. */
interface TokenGateway {
    fun getToken(): String?
    fun setToken(token: String?)
}

/** The configured in-app products and whether the user has bought each. */
interface PurchaseInfoProvider {
    val allProducts: Collection<SimpleIapProduct>
}

/** What the app store says the user has bought: one-off products and subscriptions. */
data class PurchasedProducts(
    val singles: List<SingleProduct>,
    val subscriptions: List<SubscriptionProduct>,
)

/** Gives the user's verified purchases; null while they are not known. */
interface PurchasedProductsGateway {
    val purchasedProducts: PurchasedProducts?
}
