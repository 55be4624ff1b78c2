package fi.selbenix.booklibraryui.ratings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * The books' ratings from the ratings server: GET `<prefixUrl>/ratings.json`, sent with the user's
 * token when there is one, answers
 * `{"ratings": [{"guid": …, "average_rating": 4.5, "rating_count": 12, "user_rating": 4}]}`
 * (user_rating only for a signed-in user). The answer is kept on disk with its ETag, so a
 * NOT_MODIFIED answer and a start without network still have the ratings. Used on the main thread.
 */
class RatingsProvider(
    context: Context,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val tokenProvider: TokenProvider,
    private val gson: Gson,
    backgroundExecutor: Executor,
    mainExecutor: Executor,
    private val bookLibrary: BookLibrary,
) {
    /** All users' average rating and how many rated. */
    data class Summary(val average: Double, val count: Int)

    /** A book's ratings: the [summary], and the signed-in user's own rating, if any. */
    data class Rating(val summary: Summary?, val userRating: Int?)

    private data class RatingsResponse(@SerializedName("ratings") val ratings: List<Item>?) {
        data class Item(
            @SerializedName("guid") val guid: Guid?,
            @SerializedName("average_rating") val averageRating: Double?,
            @SerializedName("rating_count") val ratingCount: Int?,
            @SerializedName("user_rating") val userRating: Int?,
        )
    }

    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainScheduler = Schedulers.from(mainExecutor)
    private val file = File(context.filesDir, "richie-booklibraryui/ratings.json")
    private var ratings: Map<Guid, Rating> = emptyMap()
    private var diskLoaded = false

    var prefixUrl: URL? = null

    fun rating(guid: Guid): Rating? = ratings[guid]

    /**
     * Downloads the ratings again (the stored ones first, on the first call). The library's
     * listeners are told when new ratings arrived.
     */
    fun refresh(): Single<EtagDownload.Result> {
        val url = prefixUrl?.let { URL(it.toString().trimEnd('/') + "/ratings.json") }
            ?: return Single.just(EtagDownload.Result.FAILED)
        return loadFromDisk()
            .flatMap { tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.RATINGS) }
            .flatMap { token -> download(url, token.value) }
            .observeOn(backgroundScheduler)
            .map { (result, body) ->
                val parsed = body?.let { parse(it) }
                if (parsed != null) {
                    Helpers.saveStringToDisk(file, body)
                }
                Pair(result, parsed)
            }
            .observeOn(mainScheduler)
            .map { (result, parsed) ->
                if (parsed != null) {
                    ratings = parsed
                    bookLibrary.notifyListenersOnLibraryUpdated()
                }
                result
            }
    }

    /**
     * Sends the user's [rating] (1 to 5) of [guid]: POST `{"guid": …, "rating": …}` to the ratings
     * [prefixUrl] with the user's [token]. On success the rating is kept as the user's own and the
     * library's listeners are told; gives whether the server took it.
     */
    fun sendRating(guid: Guid, rating: Int, token: String): Single<Boolean> {
        val url = prefixUrl ?: return Single.just(false)
        val body = gson.toJson(RatingRequest(guid.toString(), rating))
        return Single.create<Boolean> { emitter ->
            val download = downloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.setContentType(ContentType.JSON)
            download.bearerToken = token
            download.bytesToUpload = body.toByteArray(Charsets.UTF_8)
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val accepted = success && download.httpStatusCode / 100 == 2
                    if (!accepted) Log.warn("Sending the rating failed (HTTP ${download.httpStatusCode})", exception)
                    emitter.onSuccessIfNotDisposed(accepted)
                }
            }
            downloadQueue.queueDownload(download)
        }
            .observeOn(mainScheduler)
            .map { accepted ->
                if (accepted) {
                    ratings = ratings + (guid to (ratings[guid]?.copy(userRating = rating) ?: Rating(null, rating)))
                    bookLibrary.notifyListenersOnLibraryUpdated()
                }
                accepted
            }
    }

    private data class RatingRequest(@SerializedName("guid") val guid: String, @SerializedName("rating") val rating: Int)

    /** Forgets the user's own ratings (sign-out); the next refresh downloads the list again. */
    fun clearUserRatings() {
        ratings = ratings.mapValues { it.value.copy(userRating = null) }
        preferences.edit().remove(ETAG_KEY).apply()
        file.delete()
    }

    private fun loadFromDisk(): Single<Unit> {
        if (diskLoaded) return Single.just(Unit)
        return Single.fromCallable { Helpers.loadStringFromDisk(file)?.let { parse(it) } ?: emptyMap() }
            .subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
            .map { stored ->
                if (!diskLoaded) {
                    diskLoaded = true
                    if (ratings.isEmpty()) ratings = stored
                }
            }
    }

    /** The result, with the new body after SUCCESS. */
    private fun download(url: URL, token: String?): Single<Pair<EtagDownload.Result, String?>> = Single.create { emitter ->
        val download = downloadFactory.downloadToMemory(url)
        download.bearerToken = token
        EtagDownload(download, downloadQueue).download(object : EtagDownload.Listener {
            override fun currentEtag(): String? = preferences.getString(ETAG_KEY, null)?.takeIf { file.exists() }

            override fun onComplete(result: EtagDownload.Result, etag: String?) {
                Log.debug { "Ratings download: $result" }
                if (result == EtagDownload.Result.SUCCESS) {
                    preferences.edit().putString(ETAG_KEY, etag).apply()
                    emitter.onSuccess(Pair(result, download.responseAsUTF8String))
                } else {
                    emitter.onSuccess(Pair(result, null))
                }
            }
        })
    }

    private fun parse(json: String): Map<Guid, Rating>? = try {
        gson.fromJson(json, RatingsResponse::class.java)?.ratings.orEmpty()
            .mapNotNull { item ->
                val guid = item.guid ?: return@mapNotNull null
                val summary = if (item.averageRating != null && item.ratingCount != null) {
                    Summary(item.averageRating, item.ratingCount)
                } else {
                    null
                }
                guid to Rating(summary, item.userRating)
            }
            .toMap()
    } catch (e: Exception) {
        Log.warn(e)
        null
    }

    private companion object {
        const val ETAG_KEY = "booklibraryui_ratings_etag"
    }
}
