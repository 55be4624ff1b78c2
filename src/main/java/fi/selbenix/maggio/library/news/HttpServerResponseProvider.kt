package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

/**
 * Answers the requests of a local article HTTP server.
 */
interface HttpServerResponseProvider {
    fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
