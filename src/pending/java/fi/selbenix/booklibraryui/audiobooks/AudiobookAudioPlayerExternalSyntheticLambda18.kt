/*
 * Supplies a log message by forwarding to AudiobookAudioPlayer's lambdaMessage18$lambda$17.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log

class AudiobookAudioPlayerExternalSyntheticLambda18 : Log.LogMessage {
    override fun message(): String {
        return AudiobookAudioPlayer.`lambdaMessage18$lambda$17`()
    }
}
