package fi.selbenix.booklibraryui.fragments.details

import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.ratings.RatingsProvider

/**
 * Shows the rate button with the user's own rating, if any (the button is then selected), and
 * calls [onClick] on a tap. The review count line is shown only when [showReviewCount] is true;
 * [updateReviewCount] fills it.
 */
internal fun updateRateButton(
    header: BooklibraryuiDetailCoverHeaderBinding,
    showReviewCount: Boolean,
    rating: RatingsProvider.Rating?,
    onClick: () -> Unit
) {
    val resources = header.root.resources
    val userRating = rating?.userRating
    val label = if (userRating != null) {
        resources.getString(R.string.booklibraryui_detail_secondary_rated, userRating)
    } else {
        resources.getString(R.string.booklibraryui_detail_secondary_rate)
    }
    header.booklibraryuiDetailSecondaryRateButton.isSelected = userRating != null
    header.booklibraryuiDetailSecondaryRateButtonLabel.text = label
    header.booklibraryuiDetailSecondaryRateButton.contentDescription = label
    header.booklibraryuiDetailSecondaryRateButton.setOnClickListener { onClick() }
    header.booklibraryuiDetailReviewCount.isVisible = showReviewCount
}

/** Writes the average rating and the number of ratings into the review count line. */
internal fun BooklibraryuiDetailCoverHeaderBinding.updateReviewCount(summary: RatingsProvider.Summary?) {
    val resources = root.resources
    booklibraryuiDetailReviewCount.text = if (summary != null && summary.count > 0) {
        resources.getQuantityString(
            R.plurals.booklibraryui_detail_review_count,
            summary.count,
            summary.average,
            summary.count
        )
    } else {
        resources.getString(R.string.booklibraryui_detail_no_reviews)
    }
}
