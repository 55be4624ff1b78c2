/*
 * Turns reading and listening position events from the bridge into store commands, and exposes the
 * store's state for queries. The init block subscribes to the epub, audio and epub3 streams and
 * sends one update command per usable event. The public methods send lifecycle commands (load and
 * register, read from server, upload, clear) or read the store's current value at call time. All
 * subscriptions share one CompositeDisposable, which onDestroy releases before destroying the
 * bridge.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.common.reducerstore.ReducerStore
import java.net.URL
import java.util.UUID

class PositionSyncService(
    private val eventBridge: PositionEventBridge,
    private val store: ReducerStore<PositionSyncState, PositionSyncCommand>,
    val updateUrl: (URL) -> Unit,
) {
    /**
     * Holds all three event subscriptions so onDestroy can release them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * Subscribers receive only the `new` field of each value the store emits.
     */
    val stateObservable: Observable<PositionSyncState> = store.valueObservable.map { it.new }

    init {
        // Events whose guid yields no uuid are dropped silently, since every update command needs
        // a UUID.
        eventBridge.epubObservable
            .subscribeBy(onNext = {
                it.guid.uuid?.let { uuid ->
                    store.send(
                        UpdateWithEpubPosition(
                            uuid = uuid,
                            position = EpubPosition.fromPositionMarker(it.position)
                        )
                    )
                }
            }).disposeIn(disposables)

        eventBridge.audioObservable
            .subscribeBy(onNext = {
                it.guid.uuid?.let { uuid ->
                    store.send(
                        UpdateWithAudioPosition(
                            uuid = uuid,
                            position = AudioPosition.fromPosition(it.position)
                        )
                    )
                }
            }).disposeIn(disposables)

        // Unlike the other two streams, the conversion here can yield null; such events are
        // skipped, as are events without a uuid.
        eventBridge.epub3Observable
            .subscribeBy(onNext = {
                val uuid = it.guid.uuid
                val position = Epub3Position.fromLocator(it.locator)
                if (uuid != null && position != null) {
                    store.send(
                        UpdateWithEpub3Position(
                            uuid = uuid,
                            position = position
                        )
                    )
                }
            }).disposeIn(disposables)
    }

    /**
     * Subscriptions are disposed first, then the bridge, so no further events are forwarded to the
     * store.
     */
    fun onDestroy() {
        disposables.dispose()
        eventBridge.onDestroy()
    }

    fun start() {
        store.send(LoadLocalStateAndRegisterUser)
    }

    fun refresh() {
        store.send(ReadFromServer)
    }

    fun uploadPositions() {
        store.send(UploadPositions)
    }

    fun clearUserState() {
        store.send(ClearUserState)
    }

    /**
     * These queries read a snapshot of the store's current state, not the observable; the
     * audiobooks Position type differs from this package's Position.
     */
    fun latestAudioPositionOnThisDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? {
        return store.getCurrentValue().latestAudioPositionOnThisDevice(contentId)
    }

    fun latestAudioPositionOnOtherDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? {
        return store.getCurrentValue().latestAudioPositionOnOtherDevice(contentId)
    }

    fun latestPositionOnThisDevice(contentId: UUID): Position? {
        return store.getCurrentValue().latestPositionOnThisDevice(contentId)
    }

    fun latestPositionOnOtherDevice(contentId: UUID): Position? {
        return store.getCurrentValue().latestPositionOnOtherDevice(contentId)
    }

    // Prefers the position stored on this device, falling back to other devices.
    fun latestPositionOnAnyDevice(contentId: UUID): Position? {
        return latestPositionOnThisDevice(contentId) ?: latestPositionOnOtherDevice(contentId)
    }
}
