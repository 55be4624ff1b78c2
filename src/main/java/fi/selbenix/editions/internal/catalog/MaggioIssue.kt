/*
 * Adapts a parsed issues.json record to CatalogEntry and adds the download state on this device
 * that the creator passes in. Most properties are getters that read the wrapped RemoteIssue on
 * every access. The publish date is instead parsed once, when the object is built.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

/** A catalogue entry read from issues.json, with the issue's download state on this device. */
class MaggioIssue(
    private val remoteIssue: RemoteIssue,
    override val isOnDisk: Boolean,
    override val isReadyToBePreparedForPresentation: Boolean,
    override val downloadDate: Date?
) : CatalogEntry {
    override val uuid: UUID get() = remoteIssue.uuid
    override val guid: String? get() = remoteIssue.guid
    override val publishDateString: String? get() = remoteIssue.publishedAt
    /**
     * Parsed eagerly, unlike its neighbours; this possibly null value is what IssueCatalog sorts
     * on, newest first.
     */
    override val publishDate: Date? = DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt)
    override val productTag: String? get() = remoteIssue.productTag
    override val product: String? get() = remoteIssue.product
    override val singleProductIdentifier: String? get() = remoteIssue.iapProducts?.singleProductIdentifier
    override val bundleProductIdentifier: String? get() = remoteIssue.iapProducts?.bundleProduct
    /**
     * Builds a new array on each read: null when there are no IAP products or no subscription
     * list, otherwise each subscription's identifier.
     */
    override val subscriptionProductIdentifiers: Array<String>?
        get() = remoteIssue.iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray()
    /**
     * An empty subscription list still gives a non-null array, so it counts as containing
     * products.
     */
    override val containsIapProducts: Boolean
        get() = singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null
    override val isAvailableFree: Boolean get() = remoteIssue.isAvailableFree
    override val purchasesDescription: String? get() = remoteIssue.iapProducts?.purchasesDescription
    override val organizationTag: String? get() = remoteIssue.organizationTag
    override val productName: String? get() = remoteIssue.productName
    override val name: String? get() = remoteIssue.name
    override val description: String? get() = remoteIssue.description
    override val coverImageUrl: String? get() = remoteIssue.coverImageUrl
    override val coverImageSize: IntSize? get() = remoteIssue.coverImageSize

    override fun toString(): String = "MaggioIssue{$remoteIssue, isOnDisk=$isOnDisk}"
}
