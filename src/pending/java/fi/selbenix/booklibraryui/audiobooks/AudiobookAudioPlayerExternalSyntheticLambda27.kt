package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.maggio.library.news.cache.`precache$lambda$15$lambda$14`

// Shared lambda holder: the class id selects which target is invoked.
class AudiobookAudioPlayerExternalSyntheticLambda27(
    @JvmField val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            // Id 0 takes a MediaPlayerWrapper. Every other id takes a List, and a wrong type
            // throws.
            0 -> AudiobookAudioPlayer.`destroy$lambda$13`(obj as MediaPlayerWrapper)
            else -> `precache$lambda$15$lambda$14`(obj as List<*>)
        }
    }
}
