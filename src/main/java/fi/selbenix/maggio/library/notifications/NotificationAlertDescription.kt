/*
 * Wraps push payload fields for a notification alert. Construction demands a title or a body, and
 * create logs the resulting failure and returns null rather than throwing.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log

class NotificationAlertDescription private constructor(map: Map<String, String>) {

    val title: String? = map["title"]
    val body: String? = map["body"]
    val publisherItemId: String? = map["publisher-item-id"]
    val externalBrowserUrl: String? = map["external-browser-url"]

    /**
     * Equal item ids (or, failing that, equal titles) yield equal ids, so a newer alert replaces
     * the older one; with neither, all such alerts share id 0.
     */
    val notificationIdentifier: Int
        get() = publisherItemId?.hashCode()
            ?: title?.hashCode()
            ?: 0

    init {
        check(title != null || body != null)
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {

        fun create(data: Map<String, String>): NotificationAlertDescription? {
            try {
                return NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                return null
            }
        }

        override val dataKeys: Array<String>
            get() = arrayOf("title", "body", "publisher-item-id", "external-browser-url")
    }
}
