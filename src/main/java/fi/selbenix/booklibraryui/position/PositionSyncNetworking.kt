/*
 * Turns reading-position server calls (read positions, register a user, register a device, upload
 * positions) into Effects that answer with PositionSyncCommand values. Each public method builds a
 * Single or Completable from a private helper and subscribes to it inside the Effect: success maps
 * to an update command and failure to ReportError. All requests go through download, which hands a
 * download-building lambda to tokenProviderDownload with the reading-position trigger.
 * NetworkingDownloadFactory holds the base URL the requests are built from, and that URL can be
 * swapped at runtime.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Single
import java.net.URL

class PositionSyncNetworking(baseURL: URL, downloadFactory: UrlDownloadFactory,
                             downloadQueue: IUrlDownloadQueue, private val gson: Gson, tokenProvider: TokenProvider) {

    /**
     * The base URL is stored in this wrapper, and getBaseURL and setBaseURL read and write it
     * here.
     */
    private val downloadFactory = NetworkingDownloadFactory(baseURL, downloadFactory)
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun getBaseURL(): URL {
        return downloadFactory.baseURL
    }

    fun setBaseURL(url: URL) {
        downloadFactory.baseURL = url
    }

    /**
     * The request is passed as a lambda rather than a built download, so perform decides when to
     * build it, always tagged with READING_POSITION_OPERATION.
     */
    private fun download(function: () -> URLDownload): Single<URLDownload> {
        return tokenProviderDownload.perform(function, TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION)
    }

    fun readFromServer(userKey: String, etag: String?): Effect<PositionSyncCommand> {
        return Effect { callback ->
            subscribeBy(
                    readPositionsSingle(userKey, etag),
                    { callback(ReportError(it)) }
            ) {
                // The server's positions and etag become the ServerState, and the raw response
                // string travels alongside it.
                callback(UpdateWithServerState(
                        ServerState(it.contentPositions, it.etag),
                        it.response
                ))
            }
        }
    }

    private fun readPositionsSingle(userKey: String, etag: String?): Single<ContentPositionsResponse> {
        return download({ downloadFactory.remotePositions(userKey, etag) })
                .map {
                    // An empty body throws inside map and so becomes an error for readFromServer,
                    // which reports ReportError. An empty body is treated as a failure, not as an
                    // empty set of positions.
                    val responseString = it.getResponseAsUTF8String()!!
                    if (responseString.isNotEmpty()) {
                        val positions = gson.fromJson(responseString, ContentPositions::class.java)
                        ContentPositionsResponse(positions!!, responseString, it.etag)
                    }
                    else {
                        throw Exception("no content")
                    }
                }
    }

    fun registerDevice(userKey: String): Effect<PositionSyncCommand> {
        return Effect { callback ->
            subscribeBy(
                    registerDeviceSingle(DeviceRegistrationRequest(userKey = userKey)),
                    { callback(ReportError(it)) }
            ) {
                callback(UpdateDevice(it.deviceKey))
            }
        }
    }

    private fun registerDeviceSingle(request: DeviceRegistrationRequest): Single<DeviceRegistrationResponse> {
        // If serialization fails, it is logged and returned as an already-failed Single, so no
        // request is built and the Effect still reports ReportError.
        val data = try {
            gson.toJson(request)
        } catch (exception: Exception) {
            Log.warn(exception)
            return Single.error(exception)
        }

        return download({ downloadFactory.registerDevice(data) })
                .map {
                    gson.fromJson(it.getResponseAsUTF8String(), DeviceRegistrationResponse::class.java)
                }
    }

    fun registerUser(): Effect<PositionSyncCommand> {
        return Effect { callback ->
            subscribeBy(
                    registerUserSingle(),
                    { callback(ReportError(it)) }
            ) {
                callback(UpdateUser(it.userKey))
            }
        }
    }

    private fun registerUserSingle(): Single<UserRegistrationResponse> {
        return download(downloadFactory::registerUser)
                .map {
                    gson.fromJson(it.getResponseAsUTF8String(), UserRegistrationResponse::class.java)
                }
    }

    private fun uploadPositionCompletable(position: UploadablePosition): Completable {
        // This handles a serialization failure the same way as registerDeviceSingle, but returns a
        // failed Completable.
        val data = try {
            gson.toJson(position)
        } catch (exception: Exception) {
            Log.warn(exception)
            return Completable.error(exception)
        }

        return download({ downloadFactory.uploadPosition(data) }).ignoreElement()
    }

    fun uploadPositions(positions: List<UploadablePosition>): Effect<PositionSyncCommand> {
        return Effect { callback ->
            val completable = Completable.merge(positions.map { uploadPositionCompletable(it) })
            // ReadFromServer is sent in both branches, always after the outcome command.
            completable.subscribeBy({
                callback(ReportError(it))
                callback(ReadFromServer)
            }) {
                // The list is cleared only after full success, so after a partial failure the
                // whole batch is kept, including positions that were already sent.
                callback(ClearUploadList)
                callback(ReadFromServer)
            }.ignoreDisposable()
        }
    }
}
