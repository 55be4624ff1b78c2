/*
 * Builds in-memory downloads for the position sync server. Each path is appended segment by
 * segment to the current baseURL. The three POST requests share JSON headers and a UTF-8 body,
 * while the positions read is a GET that can carry an ETag for a conditional answer.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch
import java.net.URL

/**
 * Builds the position sync requests under [baseURL]: `users` (register a user, POST),
 * `devices` (register a device, POST), `users/<userKey>/positions` (read, GET with the last ETag)
 * and `positions` (upload one position, POST).
 */
class NetworkingDownloadFactory(
    var baseURL: URL,
    private val downloadFactory: UrlDownloadFactory
) {
    private fun url(vararg path: String): URL {
        // baseURL is read on every call, so reassigning it affects later requests; users, key,
        // positions becomes <base>/users/key/positions, with each segment added as its own path
        // part.
        val builder = baseURL.toAndroidUri().buildUpon()
        path.forEach { builder.appendPath(it) }
        return URL(builder.build().toString())
    }

    private fun post(url: URL, body: String?): URLDownload =
        downloadFactory.downloadToMemory(url).apply {
            requestMethod = URLDownload.RequestMethod.POST
            setContentType(ContentType.JSON)
            setAccept(ContentType.JSON)
            // A null body is sent as an empty JSON object, which is what registerUser sends.
            bytesToUpload = (body ?: "{}").toByteArray(Charsets.UTF_8)
        }

    fun registerUser(): URLDownload = post(url("users"), null)

    fun registerDevice(data: String): URLDownload = post(url("devices"), data)

    fun uploadPosition(data: String): URLDownload = post(url("positions"), data)

    fun remotePositions(userKey: String, etag: String?): URLDownload =
        downloadFactory.downloadToMemory(url("users", userKey, "positions")).apply {
            requestMethod = URLDownload.RequestMethod.GET
            setAccept(ContentType.JSON)
            if (etag != null) {
                setIfNoneMatch(etag)
            }
        }
}
