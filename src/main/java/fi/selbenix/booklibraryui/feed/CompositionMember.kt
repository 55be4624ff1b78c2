package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of a composition (a library tab or a details screen's related content): a book list shown
 * in the given [style], or a row filled from the recommendations service with [recommendations].
 */
@Serializable
data class CompositionMember(
    @SerializedName("style") @SerialName("style") val style: Style = Style.HORIZONTAL,
    @SerializedName("title") @SerialName("title") val title: String? = null,
    /** The name of the composition's book list this row shows. */
    @SerializedName("book_list") @SerialName("book_list") val bookListName: String? = null,
    /** The group (segment) the row belongs to on the categories screen. */
    @SerializedName("group_title") @SerialName("group_title") val groupTitle: String? = null,
    /** The request posted to the recommendations service, as given in the content. */
    @SerializedName("recommendations") @SerialName("recommendations") @Contextual
    val recommendations: RecommendationsRequests? = null,
) {
    val hasRecommendations: Boolean get() = recommendations != null

    @Serializable
    enum class Style {
        /** A horizontally scrolling row of covers. */
        @SerializedName("horizontal") @SerialName("horizontal") HORIZONTAL,
        /** A vertical list. */
        @SerializedName("vertical") @SerialName("vertical") VERTICAL,
    }
}
