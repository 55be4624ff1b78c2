package fi.selbenix.booklibraryui.position

import java.util.UUID

/**
 * Commands sent to the position sync reducer store.
 */
sealed class PositionSyncCommand

/** Reads the positions from the server. */
object ReadFromServer : PositionSyncCommand()

/** Uploads the queued positions. */
object UploadPositions : PositionSyncCommand()

/** Empties the upload queue after a successful upload. */
object ClearUploadList : PositionSyncCommand()

/** A request failed. */
data class ReportError(val error: Throwable) : PositionSyncCommand()

/**
 * New server positions; [response] is the raw JSON to store on disk (null when it came from disk).
 */
data class UpdateWithServerState(
    val serverState: ServerState,
    val response: String?
) : PositionSyncCommand()

/** Device keys read from disk, by user key. */
data class UpdateWithStoredKeys(
    val deviceKeys: Map<String, String>
) : PositionSyncCommand()

/** Loads the stored keys and positions, then registers the user (and device when needed). */
object LoadLocalStateAndRegisterUser : PositionSyncCommand()

/** Forgets the user, the device key and all positions (sign-out). */
object ClearUserState : PositionSyncCommand()

/** A new reading position of an EPUB on this device. */
data class UpdateWithEpubPosition(
    val uuid: UUID,
    val position: EpubPosition
) : PositionSyncCommand()

/** A new listening position on this device. */
data class UpdateWithAudioPosition(
    val uuid: UUID,
    val position: AudioPosition
) : PositionSyncCommand()

/** A new reading position of an EPUB3 on this device. */
data class UpdateWithEpub3Position(
    val uuid: UUID,
    val position: Epub3Position
) : PositionSyncCommand()
