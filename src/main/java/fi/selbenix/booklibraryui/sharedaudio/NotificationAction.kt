/*
 * Maps exact enum names to NotificationAction values, giving null for null or unknown strings.
 */
package fi.selbenix.booklibraryui.sharedaudio

enum class NotificationAction {
    PLAY,
    PAUSE,
    REWIND,
    FORWARD;

    companion object {
        fun fromString(string: String?): NotificationAction? =
            string?.runCatching { NotificationAction.valueOf(this) }?.getOrNull()
    }
}
