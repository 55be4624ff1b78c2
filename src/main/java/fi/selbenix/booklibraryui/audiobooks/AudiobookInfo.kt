/*
 * Carries a title, an author and a music flag across Parcel boundaries. Write and read must keep
 * the same order: two strings, then the flag as an int (1 for true); any nonzero value reads back
 * as true.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class AudiobookInfo(
	val title: String,
	val author: String,
	val isMusic: Boolean
) : Parcelable {
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(title)
		parcel.writeString(author)
		parcel.writeInt(if (isMusic) 1 else 0)
	}

	class Creator : Parcelable.Creator<AudiobookInfo> {
		override fun createFromParcel(parcel: Parcel): AudiobookInfo {
			return AudiobookInfo(
				parcel.readString() as String,
				parcel.readString() as String,
				parcel.readInt() != 0
			)
		}

		override fun newArray(size: Int): Array<AudiobookInfo?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<AudiobookInfo> = Creator()
	}
}
