/*
 * The JSON body of a protected URL lookup; its url field holds the resolved URL.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.annotations.SerializedName

import java.net.URL

data class ProtectedUrlResponse(
    @SerializedName("url") val url: URL,
)
