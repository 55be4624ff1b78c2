/*
 * Shows the rating dialog and sends the chosen rating. present prefills the rating bar and keeps
 * the send button enabled only while at least one star is chosen. send gets a token on the UI
 * scheduler, then either shows a sign-in toast or passes the rating on, and logs the event only
 * when the rating was sent.
 */
package fi.selbenix.booklibraryui.ratings

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import androidx.core.view.children
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single

/**
 * The rating dialog of the details screen: one to five stars, starting from the user's own
 * rating. Sending needs the user's token; the rating goes to the [ratingsProvider], which keeps it
 * as the user's own once the server took it.
 */
class RateViewPresenter(
    private val ratingsProvider: RatingsProvider,
    private val metadata: Metadata,
    private val bookEventLogger: BookEventLogger?,
    private val tokenProvider: TokenProvider,
) {
    fun present(activity: Activity?, userRating: Int?) {
        activity ?: return
        val binding = BooklibraryuiRateBookBinding.inflate(activity.layoutInflater)
        // The rating bar is found by searching the inflated view tree; if the layout has none, no
        // dialog is shown.
        val ratingBar = findRatingBar(binding.root) ?: return
        // With no rating yet the bar shows zero stars, so sending stays disabled until the user
        // picks one.
        ratingBar.rating = (userRating ?: 0).toFloat()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.booklibraryui_rate_title, metadata.title))
            .setView(binding.root)
            .setPositiveButton(R.string.booklibraryui_rate_send) { _, _ ->
                val rating = ratingBar.rating.toInt()
                // The star value is truncated to an int and only 1 to 5 is sent; a half star such
                // as 3.5 sends 3.
                if (rating in 1..5) send(activity, rating)
            }
            .setNegativeButton(R.string.booklibraryui_rate_cancel, null)
            .create()
        // The positive button can only be fetched once the dialog is shown, so its enabled state
        // is wired up here.
        dialog.setOnShowListener {
            val sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            sendButton.isEnabled = ratingBar.rating >= 1f
            ratingBar.setOnRatingBarChangeListener { _, rating, _ -> sendButton.isEnabled = rating >= 1f }
        }
        dialog.show()
    }

    private fun send(activity: Activity, rating: Int) {
        val context = activity.applicationContext
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.RATINGS)
            .observeOn(UiScheduler.scheduler)
            .flatMap { token ->
                val value = token.value
                // A missing token means no signed-in user: the flow ends with false and nothing is
                // logged.
                if (value == null) {
                    Toast.makeText(context, R.string.booklibraryui_rate_sign_in, Toast.LENGTH_SHORT).show()
                    Single.just(false)
                } else {
                    ratingsProvider.sendRating(metadata.guid, rating, value).doOnSuccess { sent ->
                        if (!sent) Toast.makeText(context, R.string.booklibraryui_rate_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .subscribeBy { sent ->
                if (sent) bookEventLogger?.logEvent("Did rate book", metadata, mapOf("rating" to rating))
            }
    }

    private fun findRatingBar(view: View): RatingBar? = when (view) {
        is RatingBar -> view
        is ViewGroup -> view.children.firstNotNullOfOrNull { findRatingBar(it) }
        else -> null
    }
}
