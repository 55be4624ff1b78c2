/*
 * Id 0 casts target to AudiobookAudioPlayer and the argument to PlaybackStateInfo for
 * update$lambda$9. Any other id treats them as a PageViewAnalyticsEventWriter and an Event. If
 * target does not match the id, the cast throws ClassCastException.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter

// Shared lambda holder: the class id selects which target is invoked.
class AudiobookAudioPlayerExternalSyntheticLambda10(
    @JvmField val classId: Int,
    @JvmField val target: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> AudiobookAudioPlayer.`update$lambda$9`(
                target as AudiobookAudioPlayer,
                obj as AudiobookAudioPlayer.PlaybackStateInfo
            )
            else -> PageViewAnalyticsEventWriter.`handle$lambda$5$lambda$4`(
                target as PageViewAnalyticsEventWriter,
                obj as Event
            )
        }
    }
}
