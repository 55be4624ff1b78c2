/*
 * Holds six nullable issue fields for analytics, filled either from a ContentValues row by column
 * key or from a CatalogEntry by property; both constructors assign every field once, so the object
 * does not change after creation.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.editions.internal.catalog.CatalogEntry

class IssueAnalyticsInformation {
    val name: String?
    val productTag: String?
    val productName: String?
    val product: String?
    val issueUuid: String?
    val organizationTag: String?

    constructor(contentValues: ContentValues) {
        name = contentValues.getAsString("name")
        productTag = contentValues.getAsString("product_tag")
        productName = contentValues.getAsString("product_name")
        product = contentValues.getAsString("product")
        // The identifier comes from the "guid" column, and a key that is absent from the row gives
        // null instead of failing.
        issueUuid = contentValues.getAsString("guid")
        organizationTag = contentValues.getAsString("organization_tag")
    }

    constructor(issue: CatalogEntry) {
        name = issue.name
        productTag = issue.productTag
        productName = issue.productName
        product = issue.product
        issueUuid = issue.guid
        organizationTag = issue.organizationTag
    }
}
