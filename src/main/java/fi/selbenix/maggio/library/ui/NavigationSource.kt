package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * Where a navigation to an article, section or asset came from, for analytics
 * ("NavigationSource" attribute) and for the openers.
 */
sealed class NavigationSource : Serializable {
    /** A universal link tapped in content or handed to the app. */
    object UniversalLink : NavigationSource()

    /** A link opened from inside the Editions reader. */
    object Editions : NavigationSource()

    /** An article tapped in a section front (a news list). */
    object SectionFront : NavigationSource()

    /** A push notification; [data] is the notification payload, attached to the analytics events. */
    data class PushNotification(val data: Map<String, String>) : NavigationSource()

    fun stringRepresentation(): String = when (this) {
        is UniversalLink -> "UniversalLink"
        is Editions -> "Editions"
        is SectionFront -> "SectionFront"
        is PushNotification -> "PushNotification"
    }
}
