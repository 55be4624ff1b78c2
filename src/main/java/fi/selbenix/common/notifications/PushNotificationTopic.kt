package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A push notification topic the user can subscribe to, as the push notifications configuration
 * lists it. Annotated for both kotlinx.serialization and Gson with the same JSON names.
 */
@Serializable
public data class PushNotificationTopic(
    @SerialName("id")
    @SerializedName("id")
    public val id: String,
    @SerialName("auto_enable")
    @SerializedName("auto_enable")
    private val _autoEnable: Boolean? = false,
    @SerialName("name")
    @SerializedName("name")
    public val name: String? = null,
    @SerialName("description")
    @SerializedName("description")
    public val description: String? = null,
) {
    /** Whether the topic is subscribed without the user choosing it; Gson may leave the field null, read as false. */
    public val autoEnable: Boolean
        get() = _autoEnable ?: false
}
