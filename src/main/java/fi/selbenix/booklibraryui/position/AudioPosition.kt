package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

/**
 * A listening position: the file index and the position in that file in milliseconds.
 */
data class AudioPosition(
    val index: Int,
    @SerializedName("position_in_file")
    val positionInFile: Long
) {
    companion object {
        fun fromPosition(position: fi.selbenix.booklibraryui.audiobooks.Position): AudioPosition =
            AudioPosition(position.index, position.positionInFile)
    }
}
