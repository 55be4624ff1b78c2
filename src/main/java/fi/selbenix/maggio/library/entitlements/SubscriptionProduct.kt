/*
 * Holds one subscription purchase and checks its period against the device clock on each call.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(val productId: String, val start: Date, val end: Date, val purchaseToken: String, val orderId: String, val receipt: String, val originalPurchaseDate: Date) {
    fun isValid(): Boolean {
        val now = Date()

        // Both bounds are exclusive, so at exactly the start instant this is false.
        return start.before(now) && end.after(now)
    }

    val hasExpired: Boolean
        get() {
            val now = Date()

            return end.before(now)
        }
}
