/*
 * Makes a feed's article display settings Parcelable by hand, so they can travel inside
 * NewsFeedClientConfiguration in a bundle.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * How articles of a feed are shown in the reader: whether the page may be zoomed and the
 * colours of the paywall meter strip.
 */
data class NewsArticlesDisplayConfiguration(
    @SerializedName("allow_web_view_user_zoom") val allowWebViewUserZoom: Boolean,
    @SerializedName("paymeter_background_color") val paymeterBackgroundColor: ColorGroup,
    @SerializedName("paymeter_text_color") val paymeterTextColor: ColorGroup,
) : Parcelable {
    /**
     * Reads in the same order that writeToParcel writes: the zoom byte, then the light and dark
     * background ints, then the light and dark text ints. A change to one side must be mirrored in
     * the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        ColorGroup(parcel.readInt(), parcel.readInt()),
        ColorGroup(parcel.readInt(), parcel.readInt()),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(if (allowWebViewUserZoom) 1 else 0)
        parcel.writeInt(paymeterBackgroundColor.light)
        parcel.writeInt(paymeterBackgroundColor.dark)
        parcel.writeInt(paymeterTextColor.light)
        parcel.writeInt(paymeterTextColor.dark)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration =
            NewsArticlesDisplayConfiguration(parcel)

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> = arrayOfNulls(size)
    }
}
