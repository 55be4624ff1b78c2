/*
 * Wraps the scheduling of the UploadPositions command in Effects, so uploads come at most every 30
 * seconds after the last one, and deschedule cancels a pending upload.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postAtTime
import java.util.concurrent.TimeUnit

class PositionSyncDelay {

    private val handler = AndroidVersionUtils.currentLooperHandler()

    fun deschedule(): Effect<PositionSyncCommand> =
        Effect {
            // Messages are tagged with this instance as token, so only this object's pending
            // upload is removed.
            handler.removeCallbacksAndMessages(this@PositionSyncDelay)
        }

    fun scheduleUploadPositions(lastUploadTimestamp: Long?, clock: () -> Long): Effect<PositionSyncCommand> =
        Effect { callback ->
            val now = clock()
            // Example: a last upload at 100000 ms gives 130000 ms; with no upload yet, the upload
            // is due at now.
            val nextSendTime = lastUploadTimestamp?.let { lastSend ->
                lastSend + TimeUnit.SECONDS.toMillis(30L)
            } ?: now

            // Cancelling before posting makes each call replace the pending upload rather than add
            // a second one.
            handler.removeCallbacksAndMessages(this@PositionSyncDelay)
            handler.postAtTime(
                nextSendTime,
                this@PositionSyncDelay,
            ) {
                callback(UploadPositions)
            }
        }
}
