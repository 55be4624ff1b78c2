/*
 * Supplies a log message by forwarding to AudiobookAudioPlayer's lambdaMessage78$lambda$77.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerExternalSyntheticLambda78 : Log.LogMessage {
    override fun message(): String {
        return AudiobookAudioPlayer.`lambdaMessage78$lambda$77`()
    }
}
