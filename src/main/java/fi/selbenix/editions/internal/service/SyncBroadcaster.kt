/*
 * Sends local broadcasts through the LocalBroadcastManager it is given: a started intent carrying
 * the sync type, and an ended intent carrying the type and whether the sync succeeded.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Tells the app, by local broadcast, when a sync (of the kind [EXTRA_SYNC_TYPE]) starts and ends. */
class SyncBroadcaster(private val localBroadcastManager: LocalBroadcastManager) {
    companion object {
        const val ACTION_SYNC_STARTED = "fi.selbenix.editions.internal.service.SyncBroadcaster.SYNC_STARTED"
        const val ACTION_SYNC_ENDED = "fi.selbenix.editions.internal.service.SyncBroadcaster.SYNC_ENDED"
        const val EXTRA_SYNC_TYPE = "syncType"
        /**
         * This extra is set only on ended broadcasts; started ones carry just the sync type.
         */
        const val EXTRA_SUCCESS = "success"
    }

    fun broadcastStartSync(syncType: Int) {
        localBroadcastManager.sendBroadcast(Intent(ACTION_SYNC_STARTED).putExtra(EXTRA_SYNC_TYPE, syncType))
    }

    fun broadcastEndSync(syncType: Int, success: Boolean) {
        localBroadcastManager.sendBroadcast(
            Intent(ACTION_SYNC_ENDED).putExtra(EXTRA_SYNC_TYPE, syncType).putExtra(EXTRA_SUCCESS, success)
        )
    }
}
