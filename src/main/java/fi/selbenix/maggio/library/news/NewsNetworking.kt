package fi.selbenix.maggio.library.news

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CronetMemoryFetch
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import org.chromium.net.CronetEngine
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Client of the remote articles service at [baseUrl]. An article lives under
 * `<baseUrl>/<publisherId>/<contentHash>/`: `index.html` is its page, `article.json` its
 * description ([NewsArticleFeedArticle]) and every other relative path one of its files.
 * Requests go through the engine's HTTP cache, so anything fetched once is served again from it.
 * The fetch* calls block the calling thread until the answer is complete.
 */
class NewsNetworking(cronetEngine: CronetEngine, private val baseUrl: String) {
    private val fetcher = CronetMemoryFetch(cronetEngine)
    private val gson = Gson()

    /**
     * The answer to [articleFeedArticle]: the description and its analytics data (the whole
     * description under "article").
     */
    class ArticleFeedArticleResponse(val article: NewsArticleFeedArticle) {
        val analyticsData: Map<String, Any>
            get() = mapOf("article" to article.rawValues.orEmpty())
    }

    fun fetchArticleHtml(article: NewsArticle): NewsNetworkingResult {
        val contentHash = article.contentHash
            ?: return NewsNetworkingResult.ContentError("Article ${article.publisherId} has no content hash")
        return fetchArticleHtml(article.publisherId, contentHash)
    }

    fun fetchArticleHtml(publisherId: String, contentHash: String): NewsNetworkingResult =
        get(articleUrl(publisherId, contentHash, ARTICLE_HTML), "text/html")

    fun fetchArticleAsset(article: NewsArticle, relativePath: String): NewsNetworkingResult {
        val contentHash = article.contentHash
            ?: return NewsNetworkingResult.ContentError("Article ${article.publisherId} has no content hash")
        return fetchArticleAsset(article.publisherId, contentHash, relativePath)
    }

    fun fetchArticleAsset(article: NewsArticleFeedArticle, relativePath: String): NewsNetworkingResult {
        val contentHash = article.contentHash
            ?: return NewsNetworkingResult.ContentError("Article ${article.publisherId} has no content hash")
        return fetchArticleAsset(article.publisherId, contentHash, relativePath)
    }

    fun fetchArticleAsset(publisherId: String, contentHash: String, relativePath: String): NewsNetworkingResult =
        get(articleUrl(publisherId, contentHash, relativePath), null)

    /**
     * The article's description, or null when it cannot be fetched or read.
     */
    fun fetchArticle(article: NewsArticle): NewsArticleFeedArticle? {
        val contentHash = article.contentHash ?: return null
        return try {
            fetchArticle(article.publisherId, contentHash)
        } catch (e: IOException) {
            Log.warn("Could not fetch article ${article.publisherId}/$contentHash: $e")
            null
        }
    }

    /**
     * Fetches a photo URL (any host) so that it lands in the HTTP cache; true when it was fetched.
     */
    fun fetchPhoto(url: String): Boolean =
        when (val result = get(url, null)) {
            is NewsNetworkingResult.Ok -> true
            is NewsNetworkingResult.HttpError -> false.also { Log.warn("Photo $url: HTTP ${result.statusCode}") }
            is NewsNetworkingResult.DownloadError -> false.also { Log.warn("Photo $url: ${result.error}") }
            is NewsNetworkingResult.ContentError -> false.also { Log.warn("Photo $url: ${result.message}") }
        }

    /**
     * The article's description, fetched off the calling thread and handed on on the UI thread (the
     * reader builds its top bar from it); fails with the fetch or parse error (or at once when
     * there is no content hash).
     */
    fun articleFeedArticle(article: NewsArticle): Single<ArticleFeedArticleResponse> =
        articleFeedArticle(article.publisherId, article.contentHash).observeOn(UiScheduler.scheduler)

    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<ArticleFeedArticleResponse> {
        if (contentHash == null) {
            return Single.error(IOException("Article $publisherId has no content hash"))
        }
        return Single.fromCallable { ArticleFeedArticleResponse(fetchArticle(publisherId, contentHash)) }
            .subscribeOn(Schedulers.from(ExecutorPool.networkCpuPool))
    }

    private fun fetchArticle(publisherId: String, contentHash: String): NewsArticleFeedArticle {
        val json = when (val result = get(articleUrl(publisherId, contentHash, ARTICLE_JSON), "application/json")) {
            is NewsNetworkingResult.Ok -> result.content.use { it.readBytes().toString(Charsets.UTF_8) }
            is NewsNetworkingResult.HttpError -> throw IOException("HTTP ${result.statusCode} for article $publisherId/$contentHash")
            is NewsNetworkingResult.DownloadError -> throw IOException("Download failed for article $publisherId/$contentHash", result.error)
            is NewsNetworkingResult.ContentError -> throw IOException(result.message)
        }
        try {
            val article = gson.fromJson(json, NewsArticleFeedArticle::class.java)
                ?: throw IOException("Empty article description for $publisherId/$contentHash")
            val rawValues: Map<String, Any>? = gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
            // The service's description may leave out the identifiers the request already names
            // (Gson then leaves the non-null property null, hence the nullable view of it).
            return article.copy(
                publisherId = (article.publisherId as String?) ?: publisherId,
                contentHash = article.contentHash ?: contentHash,
                rawValues = rawValues,
            )
        } catch (e: JsonParseException) {
            throw IOException("Unreadable article description for $publisherId/$contentHash", e)
        }
    }

    private fun articleUrl(publisherId: String, contentHash: String, relativePath: String): String {
        val path = relativePath.split("/").filter { it.isNotEmpty() }.joinToString("/") { Uri.encode(it) }
        return "${baseUrl.trimEnd('/')}/${Uri.encode(publisherId)}/${Uri.encode(contentHash)}/$path"
    }

    private fun get(url: String, defaultMimeType: String?): NewsNetworkingResult {
        val latch = CountDownLatch(1)
        var response: CronetMemoryFetch.Response? = null
        var error: IOException? = null
        try {
            fetcher.start(url, "GET", emptyList(), null, true) { r, e ->
                response = r
                error = e
                latch.countDown()
            }
        } catch (e: RuntimeException) {
            return NewsNetworkingResult.ContentError("Cannot request $url: $e")
        }
        latch.await()
        val answer = response ?: return NewsNetworkingResult.DownloadError(error ?: IOException("No response for $url"))
        if (answer.statusCode !in 200..299) {
            return NewsNetworkingResult.HttpError(answer.statusCode)
        }
        val contentType = answer.headers.lastOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
            ?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
        val mimeType = contentType ?: defaultMimeType ?: url.mimeTypeFromUrl()
        return NewsNetworkingResult.Ok(mimeType, ByteArrayInputStream(answer.body))
    }

    private fun String.mimeTypeFromUrl(): String =
        android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(substringBefore('?').substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    private companion object {
        const val ARTICLE_HTML = "index.html"
        const val ARTICLE_JSON = "article.json"
    }
}
