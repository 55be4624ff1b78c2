package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * Push Notification Configuration as given by Push Notification configuration API.
 */
class PushNotificationsConfiguration(
        @SerializedName("push_app_id")
        val appId: String,
        @SerializedName("registration_url")
        val registrationUrl: String,
        @SerializedName("topics_description")
        val topicsDescription: String,
        @SerializedName("topics")
        val topics: Array<PushNotificationTopic>
)
