/*
 * Supplies a log message by forwarding to AudiobookAudioPlayer's lambdaMessage1$lambda$2.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerExternalSyntheticLambda1 : Log.LogMessage {
    override fun message(): String {
        return AudiobookAudioPlayer.`lambdaMessage1$lambda$2`()
    }
}
