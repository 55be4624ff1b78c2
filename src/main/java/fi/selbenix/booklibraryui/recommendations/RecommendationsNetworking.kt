package fi.selbenix.booklibraryui.recommendations

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Posts a recommendations request (its JSON body as given in the content) to one recommendations
 * service, with the user's token when there is one and the stored ETag as If-None-Match.
 *
 * A [multi] service answers `{"data": [{"title": …, "recommendations": [guid, …]}, …]}` (several
 * titled lists); a single one answers `{"data": {"title": …, "recommendations": [guid, …]}}`. A
 * missing title is left empty.
 */
class RecommendationsNetworking(
    private val url: URL,
    private val multi: Boolean,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val tokenProvider: TokenProvider,
    private val gson: Gson,
) {
    private class ResponseList(
        @SerializedName("title") val title: String?,
        @SerializedName("recommendations") val recommendations: List<Guid>?,
    ) {
        fun toRecommendations() = Recommendations(title.orEmpty(), recommendations.orEmpty())
    }

    private class MultiResponse(@SerializedName("data") val data: List<ResponseList>?)

    private class SingleResponse(@SerializedName("data") val data: ResponseList?)

    private fun parse(json: String): List<Recommendations> =
        if (multi) {
            gson.fromJson(json, MultiResponse::class.java)?.data.orEmpty().map { it.toRecommendations() }
        } else {
            listOfNotNull(gson.fromJson(json, SingleResponse::class.java)?.data?.toRecommendations())
        }

    private fun download(request: RecommendationsRequests, token: String?): URLDownload =
        downloadFactory.downloadToMemory(url).apply {
            requestMethod = URLDownload.RequestMethod.POST
            setContentType(ContentType.JSON)
            setAccept(ContentType.JSON)
            bytesToUpload = request.body.toByteArray()
            bearerToken = token
        }

    /** Fails only when a new response cannot be read; a failed request gives a FAILED result. */
    fun recommendations(request: RecommendationsRequests, etag: String?): Single<RecommendationsResult> =
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.RECOMMENDATIONS)
            .flatMap { token ->
                Single.create<RecommendationsResult> { emitter ->
                    val download = download(request, token.value)
                    EtagDownload(download, downloadQueue).download(object : EtagDownload.Listener {
                        override fun currentEtag(): String? = etag

                        override fun onComplete(result: EtagDownload.Result, etag: String?) {
                            try {
                                val lists =
                                    if (result == EtagDownload.Result.SUCCESS) parse(download.responseAsUTF8String)
                                    else emptyList()
                                emitter.onSuccess(RecommendationsResult(lists, result, etag))
                            } catch (e: Exception) {
                                emitter.tryOnError(e)
                            }
                        }
                    })
                }
            }
}
