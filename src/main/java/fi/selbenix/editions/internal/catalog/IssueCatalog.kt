package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

/**
 * The issue catalogue: the issues of the last successful load of issues.json, newest first.
 * A failed load keeps the issues loaded before it.
 */
class IssueCatalog(private val issuesLoader: AllIssuesLoader) {
    @Volatile
    private var issues: List<CatalogEntry> = emptyList()

    fun allIssues(): List<CatalogEntry> = issues

    /** Reloads issues.json; [completion] runs on the main thread with whether the load succeeded. */
    fun updateIssues(completion: (success: Boolean) -> Unit) {
        issuesLoader.loadIssues { loaded, exception ->
            if (exception == null) {
                issues = loaded.sortedByDescending { it.publishDate }
            }
            completion(exception == null)
        }
    }

    fun allProductTags(): List<String> = issues.mapNotNull { it.productTag }.distinct()

    fun latestIssueForProductTag(productTag: String): CatalogEntry? =
        issues.firstOrNull { it.productTag == productTag }
}
