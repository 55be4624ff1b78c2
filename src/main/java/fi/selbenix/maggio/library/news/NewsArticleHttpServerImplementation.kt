package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD
import java.net.InetAddress

/**
 * The NanoHTTPD server behind the local article servers: listens on the loopback interface only
 * (port 0: any free port) and hands every request to [responseProvider].
 */
class NewsArticleHttpServerImplementation(
    private val responseProvider: HttpServerResponseProvider,
    port: Int,
) : NanoHTTPD(InetAddress.getLoopbackAddress().hostAddress, port) {
    override fun serve(session: IHTTPSession): Response = responseProvider.handleRequest(session)
}
