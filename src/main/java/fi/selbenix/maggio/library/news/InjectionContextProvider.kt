package fi.selbenix.maggio.library.news

import java.util.concurrent.ConcurrentHashMap

/**
 * Client contexts to inject into a page's mraid.js, by the key its URL carries
 * ("injectionContext-<key>"); set by whoever opens the page.
 */
object InjectionContextProvider {
    class InjectionContext(val context: Map<String, Any>)

    val contexts: MutableMap<String, InjectionContext> = ConcurrentHashMap()
}
