package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's access from several sources at once: something is accessible when one of [providers]
 * grants it, and never otherwise. Listeners hear of every source's updates and errors.
 */
class MultiEntitlementsProvider(private val providers: List<IssueAccessInformationProvider>) :
    IssueAccessInformationProvider, IssueAccessInformationProvider.Listener {

    private val listeners = CopyOnWriteArrayList<IssueAccessInformationProvider.Listener>()

    init {
        providers.forEach { it.addAccessInformationUpdatesListener(this) }
    }

    override val identifier: EntitlementsSource
        get() = providers.firstOrNull()?.identifier ?: EntitlementsSource.IAP

    private fun anyGrants(check: (IssueAccessInformationProvider) -> IssueAccess): IssueAccess =
        if (providers.any { check(it) == IssueAccess.HAS_ACCESS }) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS

    override fun accessToEverything(): IssueAccess = anyGrants { it.accessToEverything() }

    override fun accessToIssue(entry: CatalogEntry): IssueAccess = anyGrants { it.accessToIssue(entry) }

    override fun accessToProduct(product: String): IssueAccess = anyGrants { it.accessToProduct(product) }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        listeners.forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
        listeners.forEach { it.issueAccessInformationUpdateDidFailWithError(this, error) }
    }

    fun dispose() {
        providers.forEach { it.removeAccessInformationUpdatesListener(this) }
        listeners.clear()
    }
}

/** The app's combined entitlements provider, set when the app instance is built (null before). */
object MultiEntitlementsProviderHolder {
    @Volatile
    var multiEntitlementsProvider: MultiEntitlementsProvider? = null
}
