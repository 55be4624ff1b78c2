/*
 * Turns HTTP calls to a bookshelf list API into Singles whose errors are always a Failure tagged
 * with the operation. Callers first build a request with a make*Request method, which may throw,
 * then pass it to getAll, add or delete. Transport errors become NetworkError and rejected status
 * codes become BadStatus. getAll also decodes the body as UTF-8 and parses it, turning parse
 * errors into BadData.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Single
import java.net.HttpURLConnection.HTTP_OK
import java.net.MalformedURLException
import kotlin.text.Charsets

internal class ListAPINetworking(private val api: ListApi,
                                 private val requestFactory: UrlSingleFactory,
                                 private val bookshelfListParser: ListAPIParser) {

    /**
     * Only exactly 200 counts as success here, so a 204 becomes BadStatus, unlike in add and
     * delete.
     */
    fun getAll(request: UrlDownloadRequest): Single<ListAPIDataContainer> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(Operation.GetAll, it)) }
            .flatMap { response ->
                if (response.statusCode != HTTP_OK) {
                    Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                } else {
                    // The try covers both decoding and parsing, so any exception the parser throws
                    // becomes BadData instead of an error escaping flatMap.
                    try {
                        val data = String(response.bytes, Charsets.UTF_8)
                        // The raw text is kept next to the parsed result in the container.
                        Single.just(ListAPIDataContainer(bookshelfListParser.parse(data), data))
                    } catch (e: Exception) {
                        Single.error(Failure.BadData(Operation.GetAll, e))
                    }
                }
            }

    fun add(add: Operation.Add, request: UrlDownloadRequest): Single<Unit> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(add, it)) }
            .flatMap { response ->
                // Any 2xx status counts as success
                if (response.statusCode !in 200 until 300) {
                    // For example, 199, 300 or 404 land here, since "until 300" excludes 300.
                    Single.error(Failure.BadStatus(add, response.statusCode))
                } else {
                    Single.just(Unit)
                }
            }

    fun delete(delete: Operation.Delete, request: UrlDownloadRequest): Single<Unit> =
        requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { Single.error(Failure.NetworkError(delete, it)) }
            .flatMap { response ->
                // Any 2xx status counts as success
                if (response.statusCode !in 200 until 300) {
                    Single.error(Failure.BadStatus(delete, response.statusCode))
                } else {
                    Single.just(Unit)
                }
            }

    /**
     * These builders run outside any Single, so their exceptions reach the caller directly and are
     * never wrapped in a Failure.
     */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeGetAllRequest(): UrlDownloadRequest = api.getAllRequest()
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeAddRequest(add: Operation.Add): UrlDownloadRequest = api.addRequest(add.list, add.item, add.body)
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeDeleteRequest(delete: Operation.Delete): UrlDownloadRequest = api.deleteRequest(delete.list, delete.item)
}
