/*
 * Holds an ad's serializable UUID and base URL, and derives its package archive URL from that base
 * on first access.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.net.Uri
import fi.selbenix.common.UrlSerializer
import java.net.URL
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class AdInfo(
    @Contextual
    val uuid: UUID,
    @SerialName("baseURL")
    @Serializable(with = UrlSerializer::class)
    val baseUrl: URL,
) {
    val packageUrl: URL by lazy {
        // The archive name is appended as one path segment, so a base path "/ads" gives
        // "/ads/package.zip".
        URL(
            Uri.parse(baseUrl.toString())
                .buildUpon()
                .appendPath("package.zip")
                .build()
                .toString()
        )
    }
}
