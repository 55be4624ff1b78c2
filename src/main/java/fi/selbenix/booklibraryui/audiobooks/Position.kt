package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A playback position in an audiobook, album or playlist: the track ([index] in the table of
 * contents), the offset in that track in milliseconds, and how much of the track was buffered.
 * Passed to the player activity as a Parcelable extra and saved as JSON with the player state.
 */
@Serializable
data class Position(
    @SerialName("index") val index: Int,
    @SerialName("position_in_file") val positionInFile: Long,
    @SerialName("buffered_position") val bufferedPosition: Double,
) : Parcelable {
    /** The track index (same as [index]). */
    val fileIndex: Int get() = index

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(index)
        dest.writeLong(positionInFile)
        dest.writeDouble(bufferedPosition)
    }

    companion object {
        /** The start of the first track. */
        val beginning: Position = Position(0, 0L, 0.0)

        @JvmField
        val CREATOR: Parcelable.Creator<Position> = object : Parcelable.Creator<Position> {
            override fun createFromParcel(parcel: Parcel): Position =
                Position(parcel.readInt(), parcel.readLong(), parcel.readDouble())

            override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
        }
    }
}
