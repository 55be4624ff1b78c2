/*
 * Supplies DRM licenses for one audio asset to the Media3 player by wrapping an
 * HttpMediaDrmCallback. Key requests log their type as a breadcrumb and add a bearer token header
 * when one is given. A Widevine challenge is then wrapped in a JSON body, and the reply's Base64
 * `License` field is decoded. A ClearKey response is taken as is and stored in the shared cache
 * under the asset's key ID. Provision requests go straight to the wrapped callback, and failures
 * are reported, then rethrown so the player still sees them.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.util.Base64

import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException

import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting

import java.net.SocketTimeoutException
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

internal class MediaAssetServiceDrmCallback(
    private val audioAsset: AudioAsset,
    private val token: String?,
    private val httpMediaDrmCallback: HttpMediaDrmCallback,
    private val clearKeyLicenseCache: MutableMap<String, ByteArray>
) : MediaDrmCallback {

    /**
     * Any exception from the key path, including JSON parsing errors, is reported and then
     * rethrown unchanged.
     */
    @Throws(MediaDrmCallbackException::class, JSONException::class)
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response =
        try {
            MediaDrmCallback.Response(performExecuteKeyRequest(uuid, request))
        } catch (e: Exception) {
            RichieErrorReporting.sendErrorReport(e, "Error performing key request", null)
            throw e
        }

    @Throws(MediaDrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): MediaDrmCallback.Response {
        try {
            return httpMediaDrmCallback.executeProvisionRequest(uuid, request)
        } catch (e: Exception) {
            // Timeouts are not reported
            if (e.cause !is SocketTimeoutException) {
                RichieErrorReporting.sendErrorReport(e, "Error when performing provision request", null)
            }
            throw e
        }
    }

    private fun performExecuteKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        when (request.requestType) {
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_UNKNOWN -> RichieErrorReporting.addBreadcrumb("Key request type: unknown")
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL -> RichieErrorReporting.addBreadcrumb("Key request type: initial")
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL -> RichieErrorReporting.addBreadcrumb("Key request type: renewal")
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_RELEASE -> RichieErrorReporting.addBreadcrumb("Key request type: release")
            // A request of type none returns an empty license without setting the header or
            // contacting the server.
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_NONE -> {
                RichieErrorReporting.addBreadcrumb("Key request type: none")
                return byteArrayOf()
            }
            ExoMediaDrm.KeyRequest.REQUEST_TYPE_UPDATE -> RichieErrorReporting.addBreadcrumb("Key request type: update")
        }

        // The header is set on the wrapped callback itself, so it also applies to its later
        // requests.
        this.token?.let { httpMediaDrmCallback.setKeyRequestProperty("Authorization", "Bearer $it") }

        return when (uuid) {
            C.WIDEVINE_UUID -> {
                Log.debug { "Getting Widevine license" }
                val body = JSONObject().apply {
                    val payload = String(Base64.encode(request.data, Base64.DEFAULT), Charsets.UTF_8)
                    this.put("Payload", payload)
                    this.put("AccessDomain", "fi.selbenix.audiobooks")
                    this.put("AssetID", audioAsset.assetId.toString())
                    this.put("KeyID", audioAsset.audioKeyId)
                }

                // The server receives the JSON body in place of the raw challenge, with the
                // original URL and request type.
                val response = httpMediaDrmCallback.executeKeyRequest(
                    uuid,
                    ExoMediaDrm.KeyRequest(
                        body.toString().toByteArray(Charsets.UTF_8),
                        request.licenseServerUrl,
                        request.requestType
                    )
                ).data.toString(Charsets.UTF_8)

                // A reply that is not JSON or has no `License` field throws JSONException here.
                Base64.decode(JSONObject(response).getString("License"), Base64.DEFAULT)
            }
            C.CLEARKEY_UUID -> {
                Log.debug { "Getting ClearKey license" }
                val key = httpMediaDrmCallback.executeKeyRequest(
                    uuid,
                    ExoMediaDrm.KeyRequest(
                        ByteArray(0),
                        request.licenseServerUrl,
                        request.requestType
                    )
                ).data

                // Nothing is cached when the asset has no key ID, and a repeated key ID overwrites
                // the earlier entry.
                audioAsset.audioKeyId?.let {
                    clearKeyLicenseCache[it] = key
                }
                key
            }
            else -> throw IllegalArgumentException("Unsupported protection scheme")
        }
    }
}
