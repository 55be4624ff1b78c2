package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event

/**
 * Takes the HTTP events of a page's web view: an HTTP error answer to one of the page's requests
 * (the page itself or one of its files) is logged and written to the analytics as
 * "Web view: HTTP error", with the address, the status and whether it was the page itself.
 */
class WebViewHttpEventProcessor {
    fun onHttpError(url: String, statusCode: Int, isForMainFrame: Boolean) {
        Log.warn { "Web view: HTTP $statusCode for $url" }
        LibraryAnalytics.write(
            Event.create("Web view: HTTP error")
                .withAttribute("Url", url)
                .withAttribute("StatusCode", statusCode)
                .withAttribute("MainFrame", isForMainFrame)
        )
    }
}
