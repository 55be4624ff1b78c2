package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Restores purchases on the user's request (e.g. a "Restore purchases" button). [enabled] is false
 * where the app has no paywall; then there is nothing to restore.
 */
class IapRestorer(val enabled: Boolean, private val purchaseManager: PurchaseManager?) {
    val canRestore: Boolean get() = enabled && purchaseManager != null

    /** Starts a restore; false when this screen cannot restore. */
    fun restorePurchases(completion: ((Boolean) -> Unit)? = null): Boolean {
        val manager = purchaseManager
        if (!enabled || manager == null) {
            return false
        }
        manager.restorePurchases(automatic = false, completion = completion)
        return true
    }
}

/**
 * Restores the paywall purchases silently once at launch, so a reinstalled app gets its
 * subscription back. While it runs, [restoringPaywallPurchasesAutomatically] is true (and the
 * app's [Provider.entitlements] false).
 */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically: Boolean = false
        private set
    private var restored = false

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        if (restored || restoringPaywallPurchasesAutomatically) {
            return
        }
        restoringPaywallPurchasesAutomatically = true
        Provider.entitlements.value = false
        purchaseManager.restorePurchases(automatic = true) {
            restoringPaywallPurchasesAutomatically = false
            Provider.entitlements.value = true
            restored = true
        }
    }
}
