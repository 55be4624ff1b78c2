package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Detail rows of a book (language, page count, category, narrator, translator and dates) and its review article. */
@Serializable
data class ExtraMetadata(
    @SerializedName("language") @SerialName("language") val language: String? = null,
    @SerializedName("page_count") @SerialName("page_count") val pageCount: Int? = null,
    @SerializedName("category") @SerialName("category") val category: String? = null,
    @SerializedName("audiobook_narrator") @SerialName("audiobook_narrator") val audiobookNarrator: String? = null,
    @SerializedName("translation") @SerialName("translation") val translation: String? = null,
    @SerializedName("original_publication_date") @SerialName("original_publication_date") val originalPublicationDate: String? = null,
    @SerializedName("published_year") @SerialName("published_year") val publishedYear: String? = null,
    /** The preview (HTML) of the book's review article, when it has one. */
    @SerializedName("bookreview_description") @SerialName("bookreview_description") val bookreviewDescription: String? = null,
    /** The id of the book's review article, when it has one. */
    @SerializedName("article_id") @SerialName("article_id") val articleId: String? = null,
) {
    val hasReview: Boolean get() = !bookreviewDescription.isNullOrBlank()
    val hasArticleId: Boolean get() = !articleId.isNullOrBlank()
}
