/*
 * Looks up reading positions in PositionSyncService through a guid's uuid, and exposes a change
 * signal for one media type that is built from the server state's content positions.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.booklibraryui.position.Position
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SyncedReadingPositionProvider {
    private val syncService: PositionSyncService

    constructor(syncService: PositionSyncService) {
        this.syncService = syncService
    }

    /**
     * A guid without a uuid yields null without the service being asked.
     */
    public fun latestPositionOnOtherDevice(guid: Guid): Position? {
        val uuid = guid.uuid
        if (uuid != null) {
            return syncService.latestPositionOnOtherDevice(uuid)
        }
        return null
    }

    public fun latestPositionOnThisDevice(guid: Guid): Position? {
        val uuid = guid.uuid
        if (uuid != null) {
            return syncService.latestPositionOnThisDevice(uuid)
        }
        return null
    }

    /**
     * Each state is reduced to the server positions that carry data for the given media type, or
     * an empty list when any level is null. distinctUntilChanged lets a state through only when
     * that filtered list differs from the previous one, and the delay delivers each signal on the
     * UI executor.
     */
    public fun updatedObservable(mediaType: MediaType): Observable<Unit> {
        return syncService.stateObservable
            .map { positionSyncState ->
                positionSyncState.serverState?.contentPositions?.positions?.filter {
                    when (mediaType) {
                        MediaType.AUDIO -> it.position.audio != null
                        MediaType.EPUB -> it.position.epub != null
                        MediaType.EPUB3 -> it.position.epub3 != null
                    }
                } ?: emptyList()
            }
            .distinctUntilChanged()
            .delay(1L, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor))
            // Only signals that the positions of this media type changed
            .map { }
    }
}
