package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

/** The push notification settings of the stored app config, read anew at each call. */
class PushNotificationConfigProvider(private val userProfile: UserProfile) {
    val configuration: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration
}
