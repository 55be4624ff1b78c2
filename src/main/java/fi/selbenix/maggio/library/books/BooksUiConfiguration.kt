package fi.selbenix.maggio.library.books

import com.google.gson.annotations.SerializedName

/**
 * The app config's settings for the books library screens ("books_ui_configuration"): the size
 * covers are laid out at before their real size is known, and whether the details screen shows
 * the blurred cover behind its content. Every key is optional.
 */
data class BooksUiConfiguration(
    @SerializedName("default_cover_width") val defaultCoverWidth: Int? = null,
    @SerializedName("default_cover_height") val defaultCoverHeight: Int? = null,
    @SerializedName("show_blurred_detail_background") val showBlurredDetailBackground: Boolean? = null,
)
