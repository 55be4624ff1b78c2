package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.net.URL
import org.json.JSONObject

/**
 * Parses a download-info response:
 * `{"variant", "archive_url", "archive_size", "metadata_url", "metadata_size", "key", "iv"}`, or
 * `{"error": "invalid_entitlement"}` when the server did not accept the credential sent.
 */
object DistDownloadInfoParser {
    /** The info of each thread's last OK result, so parses on other threads do not replace it. */
    private val lastDownloadInfo = ThreadLocal<DistDownloadInfo?>()

    enum class Result {
        OK,
        PARSING_FAILED,
        INVALID_ENTITLEMENT;

        /** The parsed info of the last OK result on this thread (read it right after [parse]). */
        var downloadInfo: DistDownloadInfo?
            get() = lastDownloadInfo.get()
            internal set(value) = lastDownloadInfo.set(value)
    }

    fun parse(response: String): Result {
        return try {
            val json = JSONObject(response)
            if (json.optString("error") == "invalid_entitlement") {
                return Result.INVALID_ENTITLEMENT
            }
            val info = DistDownloadInfo(
                variant = json.optString("variant").ifEmpty { null },
                archiveUrl = URL(json.getString("archive_url")),
                archiveSize = json.optLong("archive_size"),
                metadataUrl = json.optString("metadata_url").ifEmpty { null }?.let { URL(it) },
                metadataSize = json.optLong("metadata_size"),
                key = json.optString("key").ifEmpty { null },
                iv = json.optString("iv").ifEmpty { null },
            )
            Result.OK.also { it.downloadInfo = info }
        } catch (e: Exception) {
            Log.warn("Could not parse download info", e)
            Result.PARSING_FAILED
        }
    }
}
