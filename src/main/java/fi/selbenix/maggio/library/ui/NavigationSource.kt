package fi.selbenix.maggio.library.ui

/**
 * Where a navigation to an article, section or asset came from, for analytics
 * ("NavigationSource" attribute) and for the openers.
 */
sealed class NavigationSource {
    /** A universal link tapped in content or handed to the app. */
    object UniversalLink : NavigationSource()

    /** A link opened from inside the Editions reader. */
    object Editions : NavigationSource()

    /** A push notification; [data] is the notification payload, attached to the analytics events. */
    data class PushNotification(val data: Map<String, String>) : NavigationSource()

    fun stringRepresentation(): String = when (this) {
        UniversalLink -> "UniversalLink"
        Editions -> "Editions"
        is PushNotification -> "PushNotification"
    }
}
