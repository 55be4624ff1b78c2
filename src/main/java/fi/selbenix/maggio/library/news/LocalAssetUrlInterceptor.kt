/*
 * Answers intercepted web-view requests whose URL begins with the user profile's interception
 * prefix, blocking the calling thread until a response is ready. The URL is parsed into one of
 * four targets: article HTML and article assets are fetched through the news networking layer, app
 * assets are served from local files, and the MRAID script is read from disk and has an injection
 * context appended. Every failure becomes an HTML response built by one helper, with either a real
 * error status or status 200 carrying a localized error page. The networking layer and the prefix
 * are read fresh from the provider on each use.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.StringProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Holds no per-request state; every call works from its arguments plus the provider values read
 * when it runs.
 */
class LocalAssetUrlInterceptor(
    private val articleAssetAccess: ArticleAssetAccess,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val stringProvider: StringProvider
) {
    /**
     * Taken once per instance; used only to resolve MIME types for app assets.
     */
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Returns null for URLs outside the prefix and for URLs the parser does not recognise, so this
     * interceptor answers neither.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = runBlockingWithOuterScope {
        // Blocks the calling thread until the response for the intercepted URL is ready.
        val requestUrl = request.url.toString()
        if (!requestUrl.startsWith(urlInterceptionPrefix)) {
            return@runBlockingWithOuterScope null
        }

        val url = request.url
        Log.debug("Intercepting request for URL: $url")

        // A null target means the URL carried the prefix but the parser could not map it to a
        // known target.
        when (val target = LocalAssetUrlParser.parse(url)) {
            is LocalAssetRequestTarget.Article -> {
                // The provider value is copied to a local so the null check and the fetch use the
                // same instance.
                val networking = newsNetworking
                if (networking == null) {
                    // Article page failures come back as status 200 with the error page, so the
                    // reader sees the localized message.
                    return@runBlockingWithOuterScope okBadRequestResponse()
                }

                when (val result = networking.fetchArticleHtml(target.articleId.publisherId, target.articleId.contentHash)) {
                    is NewsNetworkingResult.Ok -> {
                        return@runBlockingWithOuterScope WebResourceResponse(
                            result.mimeType,
                            "utf-8",
                            result.content
                        )
                    }
                    is NewsNetworkingResult.ContentError -> {
                        return@runBlockingWithOuterScope okInternalErrorResponse()
                    }
                    is NewsNetworkingResult.DownloadError -> {
                        return@runBlockingWithOuterScope okInternalErrorResponse()
                    }
                    is NewsNetworkingResult.HttpError -> {
                        // An HTTP error from the fetch is shown as the same status-200 error page
                        // as the other failures.
                        return@runBlockingWithOuterScope okNotFoundResponse()
                    }
                }
            }
            is LocalAssetRequestTarget.ArticleAsset -> {
                // Unlike the article branch, asset failures use real error statuses with an empty
                // body.
                val networking = newsNetworking
                if (networking == null) {
                    return@runBlockingWithOuterScope badRequestResponse()
                }

                return@runBlockingWithOuterScope when (
                    val result = networking.fetchArticleAsset(
                        publisherId = target.articleId.publisherId,
                        contentHash = target.articleId.contentHash,
                        relativePath = target.path
                    )
                ) {
                    is NewsNetworkingResult.Ok -> WebResourceResponse(
                        result.mimeType,
                        "utf-8",
                        result.content
                    )
                    is NewsNetworkingResult.ContentError -> internalErrorResponse()
                    is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                    is NewsNetworkingResult.HttpError -> notFoundResponse()
                }
            }
            is LocalAssetRequestTarget.AppAsset -> {
                val path = target.path
                // An asset missing from local storage gets a 404 with an empty body.
                val file = articleAssetAccess.asset(path) ?: return@runBlockingWithOuterScope notFoundResponse()

                val factory = NewsLocalFileResponse.Factory
                return@runBlockingWithOuterScope factory.create(
                    file.absolutePath,
                    mimeTypeForFile(url),
                    executor,
                    callbackExecutor
                )
            }
            is LocalAssetRequestTarget.Mraid -> {
                // Article-specific injection is tried only when the URL carries an article id;
                // without a readable MRAID file the result is a 500.
                return@runBlockingWithOuterScope mraidFileProvider()?.absoluteFile?.let {
                    val articleId = target.articleId
                    if (articleId != null) {
                        handleMraid(it, articleId.publisherId, articleId.contentHash, target.injectionContextGuid)?.let { response ->
                            return@runBlockingWithOuterScope response
                        }
                    }
                    handleMraid(it, target.injectionContextGuid)
                } ?: internalErrorResponse()
            }
            // The parser found no target for this URL, so no response is given.
            null -> {
                // not our interception
                return@runBlockingWithOuterScope null
            }
        }
    }

    /**
     * Loads the article from the feed, waits for it, and returns the MRAID script followed by an
     * article-specific injection context.
     */
    private fun handleMraid(file: File, publisherId: String, contentHash: String, injectionContextGuid: String): WebResourceResponse? {
        val networking = newsNetworking

        if (networking == null) {
            return badRequestResponse()
        }

        // A missing or unreadable MRAID file yields a 404 typed as JavaScript, so the script
        // request still gets a JavaScript answer.
        val originalMraidStream = Helpers.loadStringFromDisk(file) ?: return htmlResponse(HttpResponse.NotFound, mimeType = "application/javascript")

        // The latch turns the asynchronous feed lookup into a blocking wait, since the response
        // must be complete before returning.
        val prefetchValuesLatch = CountDownLatch(1)
        var article: NewsArticleFeedArticle? = null
        networking.articleFeedArticle(publisherId, contentHash)
            .map { it.article }.subscribeBy(
                onError = { error ->
                    Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $error")
                    prefetchValuesLatch.countDown()
                },
                onSuccess = {
                    article = it
                    prefetchValuesLatch.countDown()
                }
            )
        // There is no timeout, so the thread waits until the feed call signals either success or
        // error.
        prefetchValuesLatch.await()

        // If the lookup failed, article stays null and the answer is a 404.
        return article?.let {
            val stream = BlockingFileInputStream().apply {
                addMraidToStream(originalMraidStream, this, it, injectionContextGuid)
            }
            WebResourceResponse("application/javascript", "utf-8", stream)
        } ?: htmlResponse(HttpResponse.NotFound, mimeType = "application/javascript")
    }

    /**
     * Writes the script and the generated context, separated by a blank line, into the stream in a
     * single call.
     */
    private fun addMraidToStream(mraidApi: String, stream: BlockingFileInputStream, article: NewsArticleFeedArticle, injectionContextGuid: String) {
        stream.bytesAreInMemory(
            """
            $mraidApi
            
            ${generateMraidInjectionContext(article, injectionContextGuid)}
        """.toByteArray()
        )
    }

    /**
     * Builds the MRAID response without article data; the stream's content is set later from the
     * injection context callback.
     */
    private fun handleMraid(file: File, injectionContextGuid: String): WebResourceResponse {
        val originalMraidStream = Helpers.loadStringFromDisk(file) ?: return htmlResponse(HttpResponse.NotFound, mimeType = "application/javascript")
        val stream = BlockingFileInputStream().apply {
            addMraidToStream(originalMraidStream, this, injectionContextGuid)
        }
        return WebResourceResponse("application/javascript", "utf-8", stream)
    }

    /**
     * The response can be handed out before this subscription completes; on error the stream
     * receives zero bytes instead of the script.
     */
    private fun addMraidToStream(mraidApi: String, stream: BlockingFileInputStream, injectionContextGuid: String) {
        generateMraidInjectionContext(injectionContextGuid)
            .subscribeBy(
                onError = { e ->
                    Log.warn("Error creating Mraid injection context: $e")
                    stream.bytesAreInMemory(byteArrayOf())
                },
                onSuccess = { injectionContext ->
                    stream.bytesAreInMemory(
                        """
                        $mraidApi
                        
                        $injectionContext
                    """.toByteArray()
                    )
                }
            )
    }

    /**
     * Rebuilt on each call, so the localized message follows the current string resources.
     */
    private fun errorHtml(): String =
        """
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
                ${stringProvider.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """

    /**
     * Passes the whole request URL, not a file path, to the shared MIME lookup.
     */
    private fun mimeTypeForFile(uri: Uri): String {
        return mimeType(uri.toString(), mimeTypeMap)
    }

    /**
     * Pairs a status code with a reason phrase for the status-taking WebResourceResponse
     * constructor.
     */
    interface HttpResponse {
        val reasonPhrase: String
        val statusCode: Int

        data object Ok : HttpResponse {
            override val reasonPhrase: String = "OK"

            override val statusCode: Int = 200
        }

        data object BadRequest : HttpResponse {
            override val reasonPhrase: String = "Bad Request"

            override val statusCode: Int = 400
        }

        data object NotFound : HttpResponse {
            override val reasonPhrase: String = "Not Found"

            override val statusCode: Int = 404
        }

        data object InternalError : HttpResponse {
            override val reasonPhrase: String = "Internal Error"

            override val statusCode: Int = 500
        }
    }

    /**
     * These three return the named error status with an empty text/html body.
     */
    private fun badRequestResponse(): WebResourceResponse? = htmlResponse(HttpResponse.BadRequest)
    private fun internalErrorResponse(): WebResourceResponse? = htmlResponse(HttpResponse.InternalError)
    private fun notFoundResponse(): WebResourceResponse? = htmlResponse(HttpResponse.NotFound)
    /**
     * These three produce the identical response: status 200 with the error page; only the name
     * differs.
     */
    private fun okBadRequestResponse(): WebResourceResponse? = htmlResponse(HttpResponse.Ok, errorHtml())
    private fun okInternalErrorResponse(): WebResourceResponse? = htmlResponse(HttpResponse.Ok, errorHtml())
    private fun okNotFoundResponse(): WebResourceResponse? = htmlResponse(HttpResponse.Ok, errorHtml())

    /**
     * Null whenever the async provider or its networking is not set up; each branch treats that as
     * a bad request.
     */
    private val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking

    private val urlInterceptionPrefix: String
        get() = Provider.static.userProfile.urlInterceptionPrefix

    /**
     * The body defaults to empty and the type to text/html; the headers map is always empty.
     */
    private fun htmlResponse(response: HttpResponse, html: String = "", mimeType: String = "text/html"): WebResourceResponse {
        return WebResourceResponse(
            mimeType,
            "utf-8",
            response.statusCode,
            response.reasonPhrase,
            emptyMap(),
            html.toByteArray().inputStream()
        )
    }

    /**
     * Helpers for carrying a value that contains slashes inside a single URL path segment.
     */
    companion object {
        const val AUTO = 0
        /**
         * Marker text that stands in for "/" in encoded components.
         */
        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        /**
         * Example: encode("a/b") gives "a---forward-slash---b" and decode turns it back into
         * "a/b". Any component that already contains the marker text also decodes to a slash.
         */
        fun decode(component: String): String = component.replace(FORWARD_SLASH_REPLACEMENT, "/")
        fun encode(component: String): String = component.replace("/", FORWARD_SLASH_REPLACEMENT)
    }
}
