/*
 * Keeps four IAP attributes in LibraryAnalytics in step with the current subscription of an
 * IapVerifyEntitlementsProvider. On construction it registers as a listener and syncs once, and
 * each later access-information update syncs again. A sync writes the subscription's receipt,
 * purchase token, order id and formatted original purchase date, or removes all four keys when
 * there is no current subscription. A null provider means nothing is registered and analytics is
 * never touched.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Date

/**
 * Takes care of adding and updating IAP information to analytics events.
 */
class IapAnalyticsInjector(private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?) : IssueAccessInformationProvider.Listener {
    init {
        iapVerifyEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        // The first sync covers subscription state that already existed before any update
        // notification arrives.
        updateIapInformationInAnalytics()
    }

    private fun injectIapInformation(receipt: String?, purchaseToken: String?, orderId: String?, originalPurchaseDate: Date?) {
        val iapInformation = mapOf(
                "Receipt" to receipt,
                "PurchaseToken" to purchaseToken,
                "OrderIdentifier" to orderId,
                "OriginalPurchaseDate" to DateFormatProvider.formatRFC3339(originalPurchaseDate)
        )
        LibraryAnalytics.addExternalAttributes(iapInformation)
    }

    private fun removeIapInformation() {
        // These keys must match the ones written in injectIapInformation, or stale values would
        // stay attached to analytics events.
        listOf("Receipt", "PurchaseToken", "OrderIdentifier", "OriginalPurchaseDate").forEach {
            LibraryAnalytics.removeExternalAttribute(it)
        }
    }

    private fun updateIapInformationInAnalytics() {
        val provider = iapVerifyEntitlementsProvider ?: return
        val currentSubscription = provider.currentSubscriptionProduct()
        if (currentSubscription != null) {
            injectIapInformation(
                    currentSubscription.receipt,
                    currentSubscription.purchaseToken,
                    currentSubscription.orderId,
                    currentSubscription.originalPurchaseDate
            )
        } else {
            removeIapInformation()
        }
    }

    //IssueAccessInformationProvider.Listener
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        updateIapInformationInAnalytics()
    }

    /**
     * A failed update leaves any previously injected attributes as they were.
     */
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        //Purposefully ignore
    }
}
