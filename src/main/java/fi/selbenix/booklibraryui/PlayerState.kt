package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The last audio player state, saved so the player can be reopened after the app restarts: the item
 * played, its kind, the position, and the shuffle and repeat modes.
 */
@Serializable
data class PlayerState(
    @SerialName("guid") @Serializable(with = GuidSerializer::class) val guid: Guid,
    @SerialName("kind") val kind: MediaKind? = null,
    @SerialName("position") val position: Position? = null,
    @SerialName("is_shuffled") val isShuffled: Boolean = false,
    /** A media3 Player.REPEAT_MODE_* value. */
    @SerialName("repeat_mode") val repeatMode: Int = 0,
)
