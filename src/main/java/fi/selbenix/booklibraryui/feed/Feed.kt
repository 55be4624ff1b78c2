/*
 * Gson root of the content feed, holding its "data" object.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName

internal data class Feed(
    @SerializedName("data") val data: Data
)
