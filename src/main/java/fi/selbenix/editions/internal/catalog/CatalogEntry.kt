package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/** One issue of the catalogue as the shelf, access checks and analytics see it. */
interface CatalogEntry {
    val uuid: UUID
    val guid: String?
    val publishDateString: String?
    val publishDate: Date?
    val productTag: String?
    val product: String?
    val singleProductIdentifier: String?
    val bundleProductIdentifier: String?
    val subscriptionProductIdentifiers: Array<String>?

    /** True when any of the single, bundle or subscription product identifiers is present. */
    val containsIapProducts: Boolean
    val isAvailableFree: Boolean
    val purchasesDescription: String?
    val organizationTag: String?
    val productName: String?
    val name: String?
    val description: String?
    val coverImageUrl: String?
    val coverImageSize: IntSize?

    /** Download state of the issue on this device. */
    val isOnDisk: Boolean
    val downloadDate: Date?
    val isReadyToBePreparedForPresentation: Boolean
}
