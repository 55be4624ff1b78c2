package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A tab's news feed as the app config describes it: where the feed is ([url], fetched with the
 * user's token when [sendAuthorizationHeader]), who may read its full articles
 * ([freeFullArticleAccess], [accessEntitlementsList]), how its list and articles look, and the ad
 * slot of its article swiper.
 */
data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("send_authorization_header") val sendAuthorizationHeader: Boolean,
    @SerializedName("free_full_article_access") val freeFullArticleAccess: Boolean,
    @SerializedName("access_entitlements") val accessEntitlementsList: List<String>?,
    @SerializedName("ad_slot_identifier") val adSlotIdentifier: String?,
    @SerializedName("news_list_config") val listConfiguration: NewsListConfiguration?,
    @SerializedName("articles_display_config") val articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readParcelable(NewsListConfiguration::class.java.classLoader),
        parcel.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeByte(if (sendAuthorizationHeader) 1 else 0)
        parcel.writeByte(if (freeFullArticleAccess) 1 else 0)
        parcel.writeStringList(accessEntitlementsList)
        parcel.writeString(adSlotIdentifier)
        parcel.writeParcelable(listConfiguration, flags)
        parcel.writeParcelable(articlesDisplayConfiguration, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration =
            NewsFeedClientConfiguration(parcel)

        override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> = arrayOfNulls(size)
    }
}
