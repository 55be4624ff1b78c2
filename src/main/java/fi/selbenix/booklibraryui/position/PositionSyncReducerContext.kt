package fi.selbenix.booklibraryui.position

import android.os.SystemClock
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The position sync reducer: turns a [PositionSyncCommand] into the next [PositionSyncState] and
 * the disk, network and timer effects to run. Network results are delivered on [networkExecutor].
 *
 * Start-up reads the stored keys and positions and registers the user; a user without a stored
 * device key registers this device. Positions taken here are queued and uploaded at most every
 * 30 s ([PositionSyncDelay]); after each upload the server state is read again.
 */
class PositionSyncReducerContext(
    private val sideEffects: PositionSyncDelay,
    private val store: PositionSyncLocalStore,
    networkExecutor: Executor,
    private val network: PositionSyncNetworking,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val networkScheduler = Schedulers.from(networkExecutor)

    private fun Effect<PositionSyncCommand>.onNetworkExecutor() = receiveOn(networkScheduler)

    fun reduce(
        state: PositionSyncState,
        command: PositionSyncCommand
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> = when (command) {
        LoadLocalStateAndRegisterUser -> state to listOf(
            store.loadContentPositions(),
            store.readStoredKeys(),
            network.registerUser().onNetworkExecutor()
        )

        is UpdateWithStoredKeys -> withKeys(state.copy(deviceKeys = command.deviceKeys))

        is UpdateUser -> withKeys(state.copy(userKey = command.userKey))

        is UpdateDevice -> {
            val userKey = state.userKey
            val newState = state.copy(
                deviceKey = command.deviceKey,
                deviceKeys = userKey?.let { (state.deviceKeys ?: emptyMap()) + (it to command.deviceKey) }
                    ?: state.deviceKeys
            )
            newState to listOfNotNull(
                userKey?.let { store.saveDeviceKey(it, command.deviceKey) },
                Effect.action(ReadFromServer),
                scheduleUpload(newState)
            )
        }

        ReadFromServer -> {
            val userKey = state.userKey
            if (userKey == null) {
                state to emptyList()
            } else {
                state to listOf(network.readFromServer(userKey, state.serverState?.etag).onNetworkExecutor())
            }
        }

        is UpdateWithServerState ->
            // The stored copy (no response) only fills in a state that nothing fresher has set.
            if (command.response == null && state.serverState != null) {
                state to emptyList()
            } else {
                state.copy(serverState = command.serverState) to
                    listOfNotNull(command.response?.let { store.saveContentPositions(it) })
            }

        is UpdateWithEpubPosition ->
            addPosition(state, command.uuid, MediaType.EPUB, Position(epub = command.position))

        is UpdateWithAudioPosition ->
            addPosition(state, command.uuid, MediaType.AUDIO, Position(audio = command.position))

        is UpdateWithEpub3Position ->
            addPosition(state, command.uuid, MediaType.EPUB3, Position(epub3 = command.position))

        UploadPositions -> {
            val deviceKey = state.deviceKey
            // An upload already running, or no device key yet: the queue waits for the next turn.
            if (deviceKey == null || state.pendingPositions.isEmpty() || state.uploadingPositions.isNotEmpty()) {
                state to emptyList()
            } else {
                val uploads = state.pendingPositions.map { (contentId, local) ->
                    UploadablePosition(contentId, deviceKey, local.position, local.time)
                }
                state.copy(
                    pendingPositions = emptyMap(),
                    uploadingPositions = state.pendingPositions,
                    lastUploadTimestamp = SystemClock.uptimeMillis()
                ) to listOf(network.uploadPositions(uploads).onNetworkExecutor())
            }
        }

        ClearUploadList -> {
            val newState = state.copy(uploadingPositions = emptyMap())
            newState to listOfNotNull(scheduleUpload(newState))
        }

        is ReportError -> {
            Log.warn(command.error)
            // A failed upload goes back to the queue unless a newer position replaced it.
            if (state.uploadingPositions.isEmpty()) {
                state to emptyList()
            } else {
                val newState = state.copy(
                    pendingPositions = state.uploadingPositions + state.pendingPositions,
                    uploadingPositions = emptyMap()
                )
                newState to listOfNotNull(scheduleUpload(newState))
            }
        }

        ClearUserState -> PositionSyncState() to listOf(
            sideEffects.deschedule(),
            store.removeLocalContent()
        )
    }

    /**
     * Once both the user key and the stored keys are known, uses the stored device key of the
     * user or registers this device.
     */
    private fun withKeys(state: PositionSyncState): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        val userKey = state.userKey ?: return state to emptyList()
        val deviceKeys = state.deviceKeys ?: return state to emptyList()
        if (state.deviceKey != null) return state to emptyList()
        val deviceKey = deviceKeys[userKey]
            ?: return state to listOf(network.registerDevice(userKey).onNetworkExecutor())
        val newState = state.copy(deviceKey = deviceKey)
        return newState to listOfNotNull(Effect.action(ReadFromServer), scheduleUpload(newState))
    }

    private fun addPosition(
        state: PositionSyncState,
        uuid: UUID,
        mediaType: MediaType,
        position: Position
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        val newState = state.copy(
            pendingPositions = state.pendingPositions +
                (ServerContentId(uuid, mediaType) to LocalPosition(position, Date(clock())))
        )
        return newState to listOfNotNull(scheduleUpload(newState))
    }

    private fun scheduleUpload(state: PositionSyncState): Effect<PositionSyncCommand>? =
        if (state.deviceKey != null && state.pendingPositions.isNotEmpty() && state.uploadingPositions.isEmpty()) {
            // The delay posts at a time of the handler's clock (uptime), not the wall clock of the positions.
            sideEffects.scheduleUploadPositions(state.lastUploadTimestamp, SystemClock::uptimeMillis)
        } else {
            null
        }
}
