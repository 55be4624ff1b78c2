/*
 * Id 0 passes target as an AudiobookAudioPlayer, with the argument as PlaybackStateInfo, to
 * restore$lambda$2. Any other id passes a PlaylistDownloadManager and an Optional to
 * prepare$lambda$2. A mismatched target fails its cast.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.playlists.PlaylistDownloadManager
import fi.selbenix.common.Optional

// Shared lambda holder: the class id selects which target is invoked.
class AudiobookAudioPlayerExternalSyntheticLambda40(
    @JvmField val classId: Int,
    @JvmField val target: Any?
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> AudiobookAudioPlayer.`restore$lambda$2`(
                target as AudiobookAudioPlayer,
                obj as AudiobookAudioPlayer.PlaybackStateInfo
            )
            else -> PlaylistDownloadManager.`prepare$lambda$2`(
                target as PlaylistDownloadManager,
                obj as Optional<*>
            )
        }
    }
}
