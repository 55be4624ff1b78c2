package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * An entitlement to the issues of a product, within the [storeRanges] ([from, to] date pairs), or
 * to all of them when there are no ranges.
 */
data class IssueProductAccessEntitlement(val productTag: String, val storeRanges: List<List<Date>>?)
