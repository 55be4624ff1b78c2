/*
 * Holds the list display settings, read from JSON by Gson and passed between Android components as
 * a Parcelable.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsListConfiguration(
    @SerializedName("display_config")
    val listDisplayConfig: NewsListDisplayConfiguration
) : Parcelable {
    /**
     * Reads the nested value with its own class loader. The !! throws if the parcel holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<NewsListDisplayConfiguration>(
            NewsListDisplayConfiguration::class.java.classLoader
        )!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the one field that the parcel constructor reads back.
        parcel.writeParcelable(listDisplayConfig, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListConfiguration {
            return NewsListConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsListConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
