package fi.selbenix.booklibraryui.audiobooks

/** What opening an audiobook should do, given its local and synced listening positions. */
sealed class ListeningBehavior

/** Open the player at [position]. */
data class ListeningBehaviorShowPlayer(val position: Position) : ListeningBehavior()

/** The two positions are far apart: ask the user which one to continue from. */
data class ListeningBehaviorPromptForPositionChoice(val prompt: PositionChoicePrompt) : ListeningBehavior()

/**
 * The choice offered to the user: the position on this device and the one synced from another
 * device, each with its offset in milliseconds (within the track or the whole book).
 */
data class PositionChoicePrompt(
    val localPosition: Position,
    val localDuration: Long,
    val syncedPosition: Position,
    val syncedDuration: Long
)
