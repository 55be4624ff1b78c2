package fi.selbenix.maggio.library.notifications

/** Handles the data of one push message. */
fun interface PushNotificationDataHandler {
    fun handleNotification(data: Map<String, String>)
}

/** Names the data keys a push message of one kind carries. */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: Array<String>
}
