package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.maggio.library.billing.operations.`acknowledgePurchases$lambda$2`

// Shared lambda holder: the class id selects which target is invoked.
class AudiobookAudioPlayerExternalSyntheticLambda23(
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            // Id 0 takes a MediaPlayerWrapper. Every other id takes an array, and a wrong type
            // throws.
            0 -> AudiobookAudioPlayer.`setPlaybackSpeed_$lambda$23`(obj as MediaPlayerWrapper)
            else -> `acknowledgePurchases$lambda$2`(obj as Array<Any?>)
        }
    }
}
