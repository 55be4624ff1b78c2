/*
 * Holds the display settings for a news list and carries them across Android Parcel boundaries. A
 * layout type string, a background colour, two boolean flags and 24 cell-style objects are kept
 * as-is, and the column layout enum is derived from the string only when it is read. The secondary
 * constructor and writeToParcel must handle fields in the same order, because a Parcel stores
 * values by position, not by name. The CREATOR companion rebuilds instances from a Parcel by
 * calling that secondary constructor.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

/**
 * All properties are immutable, so the data-class equals and copy cover every field, including the
 * private listLayoutType.
 */
data class NewsListDisplayConfiguration(
    private val listLayoutType: String,
    val listBackgroundColor: Int,
    val showSectionTitles: Boolean,
    val compactCellStyle: NewsListCellStyleConfiguration,
    val regularCellStyle: NewsListCellStyleConfiguration,
    val bigSuperwideImageCellStyle: NewsListCellStyleConfiguration,
    val bigSuperwideNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    val smallCompactCellStyle: NewsListCellStyleConfiguration,
    val smallCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    val smallRegularCellStyle: NewsListCellStyleConfiguration,
    val smallSuperwideCellStyle: NewsListCellStyleConfiguration,
    val featuredCompactCellStyle: NewsListCellStyleConfiguration,
    val featuredRegularCellStyle: NewsListCellStyleConfiguration,
    val featuredSuperwideCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemCompactCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemRegularCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemCompactCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemRegularCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    val smallLeftRightItemCompactStyle: NewsListCellStyleConfiguration,
    val smallLeftRightItemRegularStyle: NewsListCellStyleConfiguration,
    val smallLeftRightItemSuperwideStyle: NewsListCellStyleConfiguration,
    val displayFullWidthImagesInSmallItemsSingleColumn: Boolean,
) : Parcelable {
    // Has no backing field, so the enum is resolved again on every access rather than once at
    // construction.
    val listLayoutColumnsStyle: NewsListColumnsLayoutStyle
        get() {
            // The string is upper-cased first, so a stored value like "two" matches a constant
            // named TWO if the enum declares one. Kotlin's uppercase() is locale-independent.
            // valueOf throws IllegalArgumentException when no constant matches, so a bad type is
            // reported here, not at construction.
            return NewsListColumnsLayoutStyle.valueOf(listLayoutType.uppercase())
        }

    // Reads values back in exactly the order writeToParcel wrote them: the string, the int, one
    // boolean byte, the 24 cell styles, then the final boolean byte. Any `!!` throws
    // NullPointerException if the Parcel holds a null string or a null style. Each nested style is
    // loaded with the class loader of NewsListCellStyleConfiguration.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable<NewsListCellStyleConfiguration>(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte()
    )

    // Writes the raw listLayoutType string rather than the parsed enum. An unrecognised type
    // therefore survives a round trip and only fails when listLayoutColumnsStyle is read.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(listLayoutType)
        parcel.writeInt(listBackgroundColor)
        // A boolean is stored as one byte, 1 or 0. The reader treats any non-zero byte as true.
        parcel.writeByte(if (showSectionTitles) 1 else 0)
        // writeParcelable records the concrete class name before the object's own data, and passes
        // the same flags down to the nested style.
        parcel.writeParcelable(compactCellStyle, flags)
        parcel.writeParcelable(regularCellStyle, flags)
        parcel.writeParcelable(bigSuperwideImageCellStyle, flags)
        parcel.writeParcelable(bigSuperwideNoImageCellStyle, flags)
        parcel.writeParcelable(bigRegularImageCellStyle, flags)
        parcel.writeParcelable(bigRegularNoImageCellStyle, flags)
        parcel.writeParcelable(bigCompactImageCellStyle, flags)
        parcel.writeParcelable(bigCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallCompactCellStyle, flags)
        parcel.writeParcelable(smallCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallRegularCellStyle, flags)
        parcel.writeParcelable(smallSuperwideCellStyle, flags)
        parcel.writeParcelable(featuredCompactCellStyle, flags)
        parcel.writeParcelable(featuredRegularCellStyle, flags)
        parcel.writeParcelable(featuredSuperwideCellStyle, flags)
        parcel.writeParcelable(smallGroupItemCompactCellStyle, flags)
        parcel.writeParcelable(smallGroupItemRegularCellStyle, flags)
        parcel.writeParcelable(smallGroupItemSuperwideCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemCompactCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemRegularCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemSuperwideCellStyle, flags)
        parcel.writeParcelable(smallLeftRightItemCompactStyle, flags)
        parcel.writeParcelable(smallLeftRightItemRegularStyle, flags)
        parcel.writeParcelable(smallLeftRightItemSuperwideStyle, flags)
        // This is the last value in the stream. A new field must be added at the same position
        // here and in the Parcel constructor, or every later read shifts and picks up the wrong
        // type.
        parcel.writeByte(if (displayFullWidthImagesInSmallItemsSingleColumn) 1 else 0)
    }

    // Returning 0 means the flattened form declares no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android finds a Parcelable's creator through a static field named CREATOR. Naming the
    // companion object CREATOR produces that field.
    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        /**
         * Delegates to the secondary constructor, so the read order is defined in one place.
         */
        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration {
            return NewsListDisplayConfiguration(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for Parcel to fill when it
         * reads a typed array.
         */
        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
