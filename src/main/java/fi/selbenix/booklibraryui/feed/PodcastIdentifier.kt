/*
 * Defines four Parcelable identifiers for a podcast feed, a series, an episode, or a series plus
 * episode pair, so any of them can be passed through an Android Parcel. Each variant's
 * writeToParcel writes its fields, and its Creator reads them back in the same order. Android
 * finds that Creator through the static CREATOR field.
 */
package fi.selbenix.booklibraryui.feed

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Guid

/**
 * Used to identify podcast, episode or group of episodes.
 */
sealed interface PodcastIdentifier : Parcelable {

    data class FeedUrl(val feedUrl: String) : PodcastIdentifier {
        //region Parcelable

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Pairs with readString()!! in the Creator, which throws if a null string was stored
            // at this position.
            dest.writeString(feedUrl)
        }

        class Creator : Parcelable.Creator<FeedUrl> {
            override fun createFromParcel(parcel: Parcel): FeedUrl =
                FeedUrl(parcel.readString()!!)

            override fun newArray(size: Int): Array<FeedUrl?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FeedUrl> = Creator()
        }

        //endregion

    }

    data class SeriesGuid(val guid: Guid) : PodcastIdentifier {
        //region Parcelable

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // writeParcelable stores Guid's class name before its contents, so the reader must
            // pass a class loader that can resolve Guid.
            dest.writeParcelable(guid, flags)
        }

        class Creator : Parcelable.Creator<SeriesGuid> {
            /**
             * Uses this class's own loader to resolve the Guid class that was recorded on write.
             */
            override fun createFromParcel(parcel: Parcel): SeriesGuid =
                SeriesGuid(parcel.readParcelable<Guid>(SeriesGuid::class.java.classLoader)!!)

            override fun newArray(size: Int): Array<SeriesGuid?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SeriesGuid> = Creator()
        }

        //endregion
    }

    data class EpisodeRssId(val episodeRssId: String) : PodcastIdentifier {
        //region Parcelable

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(episodeRssId)
        }

        class Creator : Parcelable.Creator<EpisodeRssId> {
            override fun createFromParcel(parcel: Parcel): EpisodeRssId =
                EpisodeRssId(parcel.readString()!!)

            override fun newArray(size: Int): Array<EpisodeRssId?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<EpisodeRssId> = Creator()
        }

        //endregion
    }

    data class SeriesAndEpisodeGuids(val seriesGuid: Guid, val episodeGuid: Guid) : PodcastIdentifier {
        //region Parcelable

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Reads are positional: the Creator takes the first Guid as the series and the second
            // as the episode, so both sides must keep this order.
            dest.writeParcelable(seriesGuid, flags)
            dest.writeParcelable(episodeGuid, flags)
        }

        class Creator : Parcelable.Creator<SeriesAndEpisodeGuids> {
            override fun createFromParcel(parcel: Parcel): SeriesAndEpisodeGuids =
                SeriesAndEpisodeGuids(
                    parcel.readParcelable<Guid>(SeriesAndEpisodeGuids::class.java.classLoader)!!,
                    parcel.readParcelable<Guid>(SeriesAndEpisodeGuids::class.java.classLoader)!!
                )

            override fun newArray(size: Int): Array<SeriesAndEpisodeGuids?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SeriesAndEpisodeGuids> = Creator()
        }

        //endregion
    }
}
