package fi.selbenix.editions.internal.entitlements

/** Where an access provider's entitlements come from. */
enum class EntitlementsSource {
    /** Purchases and subscriptions, as the distribution service's entitlements report them. */
    IAP,
}
