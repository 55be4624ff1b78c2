/*
 * Title and message for a push permission prompt, whose property names match the JSON keys in both
 * serializers.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
public data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    public val title: String,
    @SerializedName("message")
    public val message: String,
)
