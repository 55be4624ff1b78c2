package fi.selbenix.editions.internal.entitlements

/**
 * What a user is entitled to: everything, or the listed issue guids and products (a null list:
 * none was given).
 */
class IssueAccessEntitlements private constructor(
    val everything: Boolean,
    val guids: List<String>?,
    val products: List<IssueProductAccessEntitlement>?,
) {
    companion object {
        fun accessToEverything() = IssueAccessEntitlements(true, null, null)

        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?) =
            IssueAccessEntitlements(false, guids, products)
    }
}
