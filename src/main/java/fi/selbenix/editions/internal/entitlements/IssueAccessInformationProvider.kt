/*
 * Answers, for one entitlement source, whether the user may open everything, a catalogue entry or
 * a product, and lets registered listeners hear of each refresh that succeeds or the error of one
 * that fails.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/** Answers what the user may open, and tells its listeners when that changes. */
interface IssueAccessInformationProvider {
    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider)

        fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception)
    }

    val identifier: EntitlementsSource

    fun accessToEverything(): IssueAccess

    fun accessToIssue(entry: CatalogEntry): IssueAccess

    fun accessToProduct(product: String): IssueAccess

    fun addAccessInformationUpdatesListener(listener: Listener)

    fun removeAccessInformationUpdatesListener(listener: Listener)
}
