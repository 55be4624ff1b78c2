/*
 * Gson model for one push topic from the configuration API.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * Topic configuration as defined by Push Notification configuration API.
 */
data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("auto_enable") private val _autoEnable: Boolean? = false,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("description")
    val description: String? = null) {

    /**
     * A null backing value, as Gson can leave it, reads as false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
