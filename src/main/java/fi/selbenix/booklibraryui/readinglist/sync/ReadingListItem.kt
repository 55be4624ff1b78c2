package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.util.Date

/** One item of the reading list: the item's guid and when it was added. */
data class ReadingListItem(
    @SerializedName("contentGuid") val guid: Guid,
    @SerializedName("date") val date: Date,
)
