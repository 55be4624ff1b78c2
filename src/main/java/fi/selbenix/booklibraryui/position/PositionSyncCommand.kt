package fi.selbenix.booklibraryui.position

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
