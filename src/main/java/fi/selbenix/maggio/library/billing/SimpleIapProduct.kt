package fi.selbenix.maggio.library.billing

/** An in-app product id with what is known about its purchase. */
data class SimpleIapProduct(val productId: String, val state: State) {
    enum class State {
        /** The store reports a valid purchase of the product. */
        PURCHASED,

        /** No purchase is known (not bought, or the store could not tell). */
        UNKNOWN,
    }
}
