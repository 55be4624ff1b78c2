package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.net.URI

/**
 * Opens the section fronts of universal links. A link's section URL is resolved against
 * [sectionBaseUrl] (the news config's section_base_url) unless it is absolute; the section is shown
 * as the library tab whose news feed has that URL.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {

    /** Null while the activity has no library view controller (before its init or after its end). */
    override fun newSectionOpener(): NewsSectionOpener? {
        val libraryViewController = Provider.libraryViewController.value ?: return null
        val tabs = Provider.static.userProfile.tabConfigurationsFilteredWithTabGroups.orEmpty()
        return NewsSectionOpener { url, source ->
            val feedUrl = feedUrl(url.url)
            if (feedUrl == null) {
                Log.warn("Section link ${url.url} is relative but the news config has no section base URL")
                return@NewsSectionOpener
            }
            val tab = tabs.firstOrNull { tab -> tab.newsFeedConfig?.url?.let { sameUrl(it, feedUrl) } == true }
            if (tab != null) {
                Log.debug("Opening section $feedUrl (tab ${tab.identifier}) from ${source.stringRepresentation()}")
                libraryViewController.showTab(tab.identifier)
            } else {
                Log.warn("Section $feedUrl (${url.title ?: "untitled"}) is not a tab of the library; it cannot be shown")
            }
        }
    }

    private fun feedUrl(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.isAbsolute) return uri.toString()
        val base = sectionBaseUrl ?: return null
        return runCatching { URI(base).resolve(uri).toString() }.getOrNull()
    }

    /** Same URL apart from a trailing slash. */
    private fun sameUrl(first: String, second: String): Boolean =
        first.trimEnd('/') == second.trimEnd('/')
}
