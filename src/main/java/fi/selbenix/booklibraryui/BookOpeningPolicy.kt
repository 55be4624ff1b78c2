package fi.selbenix.booklibraryui

/** Whether an item may be opened, and if not, why. */
sealed class BookOpeningPolicy {
    object Allow : BookOpeningPolicy() {
        override fun toString(): String = "ALLOW"
    }

    data class Deny(val reason: DenialReason) : BookOpeningPolicy()

    enum class DenialReason {
        /** No user token: the user is not signed in. */
        NO_TOKEN,
        /** The access check could not reach the server. */
        NETWORK_ERROR,
        /** The server refused the token. */
        NO_ACCESS,
        /** The user has no entitlement to the item. */
        NO_ENTITLEMENTS,
    }

    companion object {
        @JvmField
        val ALLOW: BookOpeningPolicy = Allow

        fun deny(reason: DenialReason): BookOpeningPolicy = Deny(reason)
    }
}
