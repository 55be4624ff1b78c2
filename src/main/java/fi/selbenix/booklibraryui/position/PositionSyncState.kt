package fi.selbenix.booklibraryui.position

import java.util.Date
import java.util.UUID

/**
 * A position taken on this device and not yet uploaded.
 */
data class LocalPosition(
    val position: Position,
    val time: Date
)

/**
 * State of position sync.
 *
 * [deviceKeys] is null until the keys file has been read. [pendingPositions] holds the newest
 * position of each content taken on this device since the last successful upload;
 * [uploadingPositions] the ones sent by the running upload.
 */
data class PositionSyncState(
    val userKey: String? = null,
    val deviceKey: String? = null,
    val deviceKeys: Map<String, String>? = null,
    val serverState: ServerState? = null,
    val pendingPositions: Map<ServerContentId, LocalPosition> = emptyMap(),
    val uploadingPositions: Map<ServerContentId, LocalPosition> = emptyMap(),
    val lastUploadTimestamp: Long? = null
) {
    private fun serverPositions(contentId: UUID, thisDevice: Boolean): List<ContentPosition> =
        serverState?.contentPositions?.positions.orEmpty().filter {
            it.serverContentId.contentId == contentId &&
                (deviceKey != null && it.deviceKey == deviceKey) == thisDevice
        }

    private fun localPositions(contentId: UUID): List<LocalPosition> =
        (uploadingPositions + pendingPositions).filterKeys { it.contentId == contentId }.values.toList()

    /** The newest position of the content on this device, uploaded or not. */
    fun latestPositionOnThisDevice(contentId: UUID): Position? {
        val local = localPositions(contentId).maxByOrNull { it.time }
        val server = serverPositions(contentId, thisDevice = true).maxByOrNull { it.time }
        return when {
            local == null -> server?.position
            server == null || !server.time.after(local.time) -> local.position
            else -> server.position
        }
    }

    /** The newest position of the content the server has from any other device. */
    fun latestPositionOnOtherDevice(contentId: UUID): Position? =
        serverPositions(contentId, thisDevice = false).maxByOrNull { it.time }?.position

    fun latestAudioPositionOnThisDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? {
        val local = localPositions(contentId).filter { it.position.audio != null }.maxByOrNull { it.time }
        val server = serverPositions(contentId, thisDevice = true)
            .filter { it.position.audio != null }.maxByOrNull { it.time }
        val audio = when {
            local == null -> server?.position?.audio
            server == null || !server.time.after(local.time) -> local.position.audio
            else -> server.position.audio
        }
        return audio?.toPlayerPosition()
    }

    fun latestAudioPositionOnOtherDevice(contentId: UUID): fi.selbenix.booklibraryui.audiobooks.Position? =
        serverPositions(contentId, thisDevice = false)
            .filter { it.position.audio != null }
            .maxByOrNull { it.time }
            ?.position?.audio?.toPlayerPosition()

    private fun AudioPosition.toPlayerPosition() =
        fi.selbenix.booklibraryui.audiobooks.Position(index, positionInFile, 0.0)
}
