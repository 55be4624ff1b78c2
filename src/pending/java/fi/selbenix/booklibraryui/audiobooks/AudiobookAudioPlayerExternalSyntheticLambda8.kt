/*
 * Casts its argument to MediaPlayerWrapper and forwards it to AudiobookAudioPlayer's
 * pause$lambda$7.
 */
package fi.selbenix.booklibraryui.audiobooks

class AudiobookAudioPlayerExternalSyntheticLambda8 : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return AudiobookAudioPlayer.`pause$lambda$7`(obj as MediaPlayerWrapper)
    }
}
