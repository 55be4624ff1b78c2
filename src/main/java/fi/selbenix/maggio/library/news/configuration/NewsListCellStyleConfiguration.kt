/*
 * Carries one cell style across Android Parcels. The Parcel constructor and writeToParcel must
 * handle the three fields in the same order: a float, then two ints. CREATOR is the static creator
 * the platform looks up to rebuild instances.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt

/**
 * The look of one kind of news list cell: title text size (sp) and colours.
 */
data class NewsListCellStyleConfiguration(
    val titleTextSize: Float,
    @ColorInt val titleTextColor: Int,
    @ColorInt val backgroundColor: Int,
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side would swap the
     * two colours or misread the size.
     */
    constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readInt(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(titleTextSize)
        parcel.writeInt(titleTextColor)
        parcel.writeInt(backgroundColor)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListCellStyleConfiguration =
            NewsListCellStyleConfiguration(parcel)

        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> = arrayOfNulls(size)
    }
}
