package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneApp

/**
 * The latest issue of each product (product tag) of [issueCatalog] (null: the app instance's), or
 * of the [productTags] given (null: every product). [refresh] reloads the catalogue and hands the
 * listener the latest issues, newest first.
 */
class LatestIssuesLoader(
    private val productTags: List<String>?,
    private val issueCatalog: IssueCatalog?,
) {
    private var listener: ((LatestIssuesLoader, List<CatalogEntry>) -> Unit)? = null

    fun setListener(listener: ((LatestIssuesLoader, List<CatalogEntry>) -> Unit)?) {
        this.listener = listener
    }

    /** Without an app instance (no config yet) the listener hears of no issues. */
    fun refresh() {
        val catalog = issueCatalog ?: (Provider.async as? StandaloneApp)?.issueCatalog ?: return notify(emptyList())
        catalog.updateIssues {
            val latest = catalog.allIssues()
                .groupBy { it.productTag }
                .filterKeys { it != null && (productTags == null || it in productTags) }
                .values.map { it.first() }
            notify(latest)
        }
    }

    private fun notify(issues: List<CatalogEntry>) {
        listener?.invoke(this, issues)
    }
}
