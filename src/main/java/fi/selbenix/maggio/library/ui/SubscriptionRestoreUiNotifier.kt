package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

/**
 * Tells the user what a purchase restore found: that the subscription is back, or that there was
 * none. A restore the app ran silently at launch (AutomaticIapRestorer) that found nothing says
 * nothing. The paywall's texts ("restored_message", "not_found_message") replace the app's own.
 */
class SubscriptionRestoreUiNotifier(
    private val contextProvider: () -> Context?,
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    /** For the library screen: toasts go through the app's foreground toast poster. */
    constructor(resources: Resources, automaticIapRestorer: AutomaticIapRestorer) :
        this({ null }, automaticIapRestorer) {
        this.resources = resources
    }

    private var resources: Resources? = null

    fun notifyUserIfNeeded(descriptions: InAppPurchaseDescriptions, didRestore: Boolean) {
        if (!didRestore && automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true) {
            return
        }
        val context = contextProvider()
        val res = resources ?: context?.resources ?: return
        val text = if (didRestore) {
            descriptions.text("restored_message") ?: res.getString(R.string.m_subscription_restored)
        } else {
            descriptions.text("not_found_message") ?: res.getString(R.string.m_subscription_not_found)
        }
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        } else {
            Provider.static.toastPoster.post(text, Toast.LENGTH_LONG)
        }
    }
}
