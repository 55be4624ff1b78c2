/*
 * Holds push notification settings read from JSON with snake_case keys. Each key is named for both
 * kotlinx.serialization and Gson, so either library maps the same shape. The launch-permission
 * flag is stored as a nullable value and read through a non-null getter.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only kotlinx.serialization uses UrlSerializer to convert registrationUrl. topics needs no
 * SerialName because its property name already equals its key. For example,
 * request_permission_on_launch false gives false, and null gives true.
 */
@Serializable
public data class PushNotificationsConfiguration(
    @SerialName("push_app_id")
    @SerializedName("push_app_id")
    public val appId: String,
    @SerialName("registration_url")
    @SerializedName("registration_url")
    @Serializable(with = UrlSerializer::class)
    public val registrationUrl: URL,
    @SerialName("topics_description")
    @SerializedName("topics_description")
    public val topicsDescription: String,
    @SerialName("topics_title")
    @SerializedName("topics_title")
    public val topicsTitle: String?,
    @SerializedName("topics")
    public val topics: List<PushNotificationTopic>,
    @SerialName("permission_request")
    @SerializedName("permission_request")
    public val permissionRequest: PushNotificationsPermissionRequest?,
    @SerialName("request_permission_on_launch")
    @SerializedName("request_permission_on_launch")
    public val _requestPermissionOnLaunch: Boolean?,
) {
    // Defaults to requesting permission when the value is not configured.
    public val requestPermissionOnLaunch: Boolean
        get() = _requestPermissionOnLaunch ?: true
}
