/*
 * Gson reads the JSON field device_key into deviceKey; the class is internal to its module.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

internal data class DeviceRegistrationResponse(
    @SerializedName("device_key")
    val deviceKey: String
)
