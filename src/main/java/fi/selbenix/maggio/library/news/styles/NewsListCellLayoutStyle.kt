package fi.selbenix.maggio.library.news.styles

import com.google.gson.annotations.SerializedName

/**
 * How a feed article is laid out in the section front list; read from the feed's
 * "list_layout_style". NONE keeps the article out of the list.
 */
enum class NewsListCellLayoutStyle {
    @SerializedName("big") BIG,
    @SerializedName("overlay") OVERLAY,
    @SerializedName("small") SMALL,
    @SerializedName("small_group_item") SMALL_GROUP_ITEM,
    @SerializedName("full_width_text") FULL_WIDTH_TEXT,
    @SerializedName("none") NONE,
}
