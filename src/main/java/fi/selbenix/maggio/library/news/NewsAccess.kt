/*
 * Decides whether the user may read full news articles. It checks a free-access flag, per-product
 * entitlements, access to everything, and access to any latest issue whose product tag is in a
 * given list. That issue list comes from a loader whose listener is set at construction. The
 * listener stores the filtered issues and then runs a one-time completion passed to refresh.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig

class NewsAccess(
    private val allAccessEntitlementProductTags: Array<String>?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null,
    private val accessConfig: NewsFeedAccessConfig
) {
    /**
     * Null until a load finishes, and stays null if the tag array is null. In that case the issue
     * check counts as false.
     */
    private var allAccessEntitlementIssues: List<CatalogEntry>? = null
    private val latestIssuesLoader = LatestIssuesLoader(null, null)
    private var refreshCompletionCallback: (() -> Unit)? = null

    val accessEntitlements = accessConfig.accessEntitlements

    val userHasAccessToFullArticles: Boolean
        get() {
            val hasEntitlements = accessEntitlements.any {
                // With a null provider, every access comparison is false.
                entitlementsProvider?.accessToProduct(it) == IssueAccess.HAS_ACCESS
            }

            if (accessConfig.freeFullArticleAccess) {
                return true
            }

            val hasEverything = entitlementsProvider?.accessToEverything() == IssueAccess.HAS_ACCESS

            // Short-circuits, so the per-issue checks run only when no broader access was found.
            return hasEverything || hasEntitlements || allAccessEntitlementIssues?.let { allAccessEntitlementIssues ->
                allAccessEntitlementIssues.any {
                    entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS
                }
            } ?: false
        }

    init {
        latestIssuesLoader.setListener { _, issues ->
            allAccessEntitlementProductTags?.run {
                allAccessEntitlementIssues = issues.filter { contains(it.productTag) }
            }
            refreshCompletionCallback?.invoke()
            // Cleared after running, so each completion fires at most once.
            refreshCompletionCallback = null
        }
    }

    fun refresh() {
        latestIssuesLoader.refresh()
    }

    fun refresh(completion: () -> Unit) {
        // A second call made before the load finishes replaces the pending callback, so only the
        // latest one runs.
        refreshCompletionCallback = completion
        latestIssuesLoader.refresh()
    }
}
