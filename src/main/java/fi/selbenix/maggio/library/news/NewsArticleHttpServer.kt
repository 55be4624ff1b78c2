/*
 * Serves article pages to an embedded web view from a local HTTP server. The server implementation
 * calls back into handleRequest, which splits the request path, drops an optional
 * injection-context segment, and then dispatches on the first segment: "global" or an article
 * UUID. An article's HTML and its other files come from NewsNetworking. Local asset-pack files are
 * streamed through NewsLocalFileResponse on the given executors. The mraid.js script is served
 * with a JSON client context appended. Errors on the article page itself come back as status 200
 * with a localized error page; every other failure returns a real HTTP status.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The local HTTP server of article pages (NanoHTTPD, on the loopback interface): `/<uuid>/` is the
 * HTML of the article of [articles] with that id, `/<uuid>/<path>` one of its files (from the
 * remote articles service, through the HTTP cache), `/<uuid>/app-assets/<f>` and
 * `/global/app-assets/<f>` asset-pack files, and `[/<uuid>|/global]/[injectionContext-<key>/]mraid.js`
 * the ad service's mraid.js with the page's client context. Without articles it serves only the
 * global paths (pages that are not articles).
 */
class NewsArticleHttpServer(
    private val articles: List<NewsArticle>?,
    private val assetsDir: String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    newsConfig: NewsConfig?,
    tcpPort: Int = AUTO,
) : HttpServerResponseProvider,
    NewsArticleHttpServerFullArticleProvider {
    /**
     * Reads the asset directory from AssetPackHolder once, at construction. Requests under a
     * global path look it up again on each request instead.
     */
    constructor(
        articles: List<NewsArticle>?,
        mraidFileProvider: () -> File?,
        executor: ScheduledExecutorService,
        callbackExecutor: Executor,
        newsConfig: NewsConfig?,
    ) : this(articles, AssetPackHolder.assetPack?.assetsDir, mraidFileProvider, executor, callbackExecutor, newsConfig)

    companion object {
        // Port 0 lets the operating system pick a free port. listeningPort then reports the port
        // actually bound.
        const val AUTO = 0
    }

    val listeningPort: Int get() = server.listeningPort

    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * Built with this object as its response provider, so every request it receives is answered by
     * handleRequest.
     */
    private val server = NewsArticleHttpServerImplementation(this, tcpPort)
    /**
     * Captured at construction and used only to localize the text of the error page.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * Networking exists only when both a Cronet engine and a remote download base URL are
     * configured. Without it, remote requests fall back to error responses and getFullArticle
     * gives null.
     */
    private val newsNetworking =
        Provider.sharedCronetEngine.get()?.let { cronetEngine ->
            newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl?.let {
                // If either the Cronet engine or the base URL is missing, the whole chain yields
                // null.
                NewsNetworking(cronetEngine, it)
            }
        }

    fun start() {
        // The second argument is NanoHTTPD's daemon flag, passed as false.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)

        Log.debug("NewsArticleHttpServer: Starting at port $listeningPort")
    }

    fun stop() {
        server.stop()

        Log.debug("NewsArticleHttpServer: Stopping at port $listeningPort")
    }

    override fun handleRequest(session: NanoHTTPD.IHTTPSession): Response {
        val request = session
        Log.debug("NewsArticleHttpServer: Handling request ${request.uri}")
        val uri = request.uri

        // For example, "/global/app-assets/x.css" splits into ["", "global", "app-assets",
        // "x.css"] and "/<uuid>/" into ["", uuid, ""]. "/global" has only two parts and is
        // rejected.
        val pathComponents = uri.split("/").toMutableList()
        if (pathComponents.count() < 3) return badRequestResponse()
        val injectionContextAndArticleSlug = pathComponents[2]

        // An optional "injectionContext-<key>" segment selects the client context injected into mraid.js
        val injectionContextRequest = injectionContextAndArticleSlug.startsWith("injectionContext-")
        // The segment is removed so that index 1 is still the target and the path after it lines
        // up. For example, "/<uuid>/injectionContext-abc/mraid.js" becomes ["", uuid, "mraid.js"]
        // with the slug "abc".
        val articleSlug: String? = if (injectionContextRequest) {
            pathComponents.removeAt(2)
            injectionContextAndArticleSlug.substringAfter("injectionContext-")
        } else {
            null
        }

        val target = pathComponents[1]

        // Everything after the target, rejoined. It is empty for the page URL "/<uuid>/".
        val remainingPath = pathComponents.subList(2, pathComponents.size).joinToString("/")

        // Only the branches that resolve a local asset reach the end of this expression. Every
        // other case returns a response directly.
        val filePath: File = if (target == "global") {
            if (remainingPath == "app-assets/mraid.js") {
                // No mraid file available gives 500. Global mraid.js is built without an article,
                // so the analytics context is looked up with a null UUID.
                val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                return handleMraid(mraidFile, null, articleSlug)
            } else if (!remainingPath.startsWith("app-assets/")) {
                return notFoundResponse()
            }
            val assetsDir = AssetPackHolder.assetPack?.assetsDir ?: return notFoundResponse()
            // Starting at index 3 skips the "app-assets" segment.
            val assetPath = pathComponents.subList(3, pathComponents.size).joinToString("/")
            // Paths that resolve outside the asset directory, and files that do not exist, both
            // give 404.
            assetFileInside(assetsDir, assetPath)?.takeIf { it.exists() } ?: return notFoundResponse()
        } else {
            // Every target other than "global" names one of the served articles by its UUID.
            val articleUuid = runCatching { UUID.fromString(pathComponents[1]) }.getOrNull() ?: return badRequestResponse()
            val article = articles.orEmpty().firstOrNull { it.uuid() == articleUuid } ?: return notFoundResponse()
            if (remainingPath == "mraid.js" || remainingPath == "app-assets/mraid.js") {
                val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                return handleMraid(mraidFile, articleUuid, articleSlug)
            } else if (remainingPath.isEmpty()) {
                // The page HTML reports failures as status 200 with the localized error page,
                // logging the status it stands for. This applies even when networking is not
                // configured.
                val newsNetworking = newsNetworking ?: return okBadRequestResponse()
                return when (val response = newsNetworking.fetchArticleHtml(article)) {
                    is NewsNetworkingResult.Ok -> {
                        // A chunked response is used because the body is a stream whose length is
                        // not given.
                        newChunkedResponse(
                            NanoHTTPD.Response.Status.OK,
                            response.mimeType,
                            response.content,
                        )
                    }
                    is NewsNetworkingResult.HttpError -> {
                        okNotFoundResponse()
                    }
                    is NewsNetworkingResult.DownloadError -> {
                        okInternalErrorResponse()
                    }
                    is NewsNetworkingResult.ContentError -> {
                        okInternalErrorResponse()
                    }
                }
            } else if (!remainingPath.startsWith("app-assets/")) {
                // An article's other files keep real statuses: 400 without networking, 404 on an
                // HTTP error, and 500 on a download or content error.
                val newsNetworking = newsNetworking ?: return badRequestResponse()
                return when (val response = newsNetworking.fetchArticleAsset(article, remainingPath)) {
                    is NewsNetworkingResult.Ok -> {
                        newChunkedResponse(
                            NanoHTTPD.Response.Status.OK,
                            response.mimeType,
                            response.content,
                        )
                    }
                    is NewsNetworkingResult.HttpError -> {
                        notFoundResponse()
                    }
                    is NewsNetworkingResult.DownloadError -> {
                        internalErrorResponse()
                    }
                    is NewsNetworkingResult.ContentError -> {
                        internalErrorResponse()
                    }
                }
            }
            // "app-assets" under an article uses the directory fixed at construction, not the
            // current asset pack.
            val assetsDir = this.assetsDir ?: return notFoundResponse()
            val assetPath = pathComponents.subList(3, pathComponents.size).joinToString("/")
            assetFileInside(assetsDir, assetPath)?.takeIf { it.exists() } ?: return notFoundResponse()
        }

        // The MIME type comes from the request URI's file name. The body is a stream created by
        // NewsLocalFileResponse.Factory for the file's absolute path, using the executor and the
        // callback executor.
        return newChunkedResponse(
            NanoHTTPD.Response.Status.OK,
            mimeTypeForFile(request.uri),
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                filePath.absolutePath,
                executor,
                callbackExecutor,
            ),
        )
    }

    private fun handleMraid(mraidFile: File, articleUuid: UUID?, articleSlug: String?): Response {
        // An unreadable or missing mraid file gives 404 with no body.
        val mraidContent = Helpers.loadStringFromDisk(mraidFile)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        val analyticsDataAggregator = NewsArticleAnalyticsDataAggregator.configuredInstance
        val injectedContext = analyticsDataAggregator?.analyticsContextJson(articleUuid)

        // Starts from a mutable copy of the analytics context, or from an empty map when there is
        // none.
        val richieInjectedContext = if (analyticsDataAggregator != null && injectedContext != null) {
            injectedContext.toMutableMap()
        } else {
            mutableMapOf()
        }
        // Added before the injection context, so an entry with the same key in that context
        // replaces it.
        richieInjectedContext["richie_local_news_ids"] = Provider.static.localNewsFeedIdListManager.ids

        if (articleSlug != null) {
            // An unknown slug is ignored, and the script is then served without extra entries.
            InjectionContextProvider.contexts[articleSlug]?.context
                ?.let {
                    richieInjectedContext.putAll(it)
                }
        }

        // The body is the mraid script followed by a statement assigning the serialized context to
        // richie.injectedClientContext. The raw string is not trimmed, so its indentation is sent
        // as is.
        return newFixedLengthResponse(
            Response.Status.OK,
            "application/javascript",
            """
            $mraidContent
            
            richie.injectedClientContext = ${AnalyticsJsonWrapper(richieInjectedContext)}
        """,
        )
    }

    /**
     * Delegates to the String mimeType extension with the shared MimeTypeMap. The result may be
     * null.
     */
    private fun mimeTypeForFile(fileName: String): String? =
        fileName.mimeType(mimeTypeMap)

    /**
     * Canonical paths resolve ".." and symbolic links. For example, with base "/data/assets", the
     * asset path "../secret" canonicalizes to "/data/secret", which lacks the "/data/assets/"
     * prefix, so the result is null. The trailing separator keeps "/data/assets2" from matching.
     * The second condition accepts the directory itself when the asset path is empty. An
     * IOException from canonicalization also gives null. The file returned is the uncanonicalized
     * one.
     */
    private fun assetFileInside(baseDir: String, assetPath: String): File? {
        val file = File(baseDir, assetPath)
        return runCatching {
            val basePath = File(baseDir, "").canonicalPath
                .let { if (it.endsWith(File.separator)) it else it + File.separator }
            val canonical = file.canonicalPath
            if (canonical.startsWith(basePath) || canonical + File.separator == basePath) file else null
        }.getOrNull()
    }

    /** Null when networking is absent or the description cannot be fetched. */
    override fun getFullArticle(article: NewsArticle): NewsArticleFeedArticle? = newsNetworking?.fetchArticle(article)

    /**
     * These three helpers send the named status with an empty HTML body.
     */
    private fun badRequestResponse(): NanoHTTPD.Response =
        htmlResponse(NanoHTTPD.Response.Status.BAD_REQUEST)

    private fun notFoundResponse(): NanoHTTPD.Response =
        htmlResponse(NanoHTTPD.Response.Status.NOT_FOUND)

    private fun internalErrorResponse(): NanoHTTPD.Response =
        htmlResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR)

    /**
     * These three helpers log the status they stand for but answer 200 with the error page.
     */
    private fun okBadRequestResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.BAD_REQUEST.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    private fun okNotFoundResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.NOT_FOUND.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    private fun okInternalErrorResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.INTERNAL_ERROR.description}")
        return htmlResponse(NanoHTTPD.Response.Status.OK, makeErrorHTML())
    }

    /**
     * The content defaults to empty, giving a bare status response.
     */
    private fun htmlResponse(status: NanoHTTPD.Response.IStatus, content: String = "") =
        NanoHTTPD.newFixedLengthResponse(status, "text/html", content)

    /**
     * The only varying part is the localized "unable to load article" string.
     */
    private fun makeErrorHTML(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }
}
