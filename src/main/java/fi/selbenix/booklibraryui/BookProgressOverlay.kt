/*
 * Shows or hides a book's progress label. When progress isn't hidden and there is any EPUB,
 * audiobook or EPUB3 position or an external completion flag, the container is made visible. The
 * label then gets either the completed string or a whole-number percentage whose digits and unit
 * use separate typefaces. Otherwise the container is removed from layout.
 */
package fi.selbenix.booklibraryui

import android.graphics.Typeface
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.common.Log

import kotlin.math.round

class BookProgressOverlay {
    /**
     * Both typefaces fall back to Typeface.DEFAULT when the provider has none.
     */
    private val valueFont = FontProvider.progressValueFont ?: Typeface.DEFAULT
    private val unitFont = FontProvider.progressUnitFont ?: Typeface.DEFAULT

    fun update(
        containerView: View,
        progressView: TextView,
        epubPosition: PositionMarker?,
        audiobookPosition: Position?,
        epub3Position: Epub3Locator?,
        isCompletedExternally: Boolean,
        hideProgress: Boolean
    ) {
        Log.verbose { "Epub position: $epubPosition" }
        Log.verbose { "Audiobook position: $audiobookPosition" }
        Log.verbose { "Epub3 position: $epub3Position" }

        if (!hideProgress && (epubPosition != null || audiobookPosition != null || epub3Position != null || isCompletedExternally)) {
            containerView.visibility = View.VISIBLE

            // External completion wins, so no percentage is computed in that case.
            progressView.text = if (isCompletedExternally) {
                containerView.resources.getString(R.string.booklibraryui_book_progress_completed)
            } else {
                val progress = BookProgress(epubPosition, audiobookPosition, epub3Position, isCompletedExternally)
                // For a progress of 0.426, round(42.6) gives 43, and the text becomes "43", a hair
                // space and "%", four characters in all.
                val percentage =
                    (round(progress.progress * 100.0).toInt()).toString() + "\u200A%" // percentage sign preceded by hair space
                check(valueFont != null)
                check(unitFont != null)
                val formattedPercentage = SpannableString(percentage)
                // The last two characters, the hair space and the percent sign, get the unit font,
                // and everything before them gets the value font.
                formattedPercentage.setSpan(
                    Api28TypefaceSpan(valueFont),
                    0,
                    percentage.length - 2,
                    0
                )
                formattedPercentage.setSpan(
                    Api28TypefaceSpan(unitFont),
                    percentage.length - 2,
                    percentage.length,
                    0
                )
                formattedPercentage
            }
        } else {
            containerView.visibility = View.GONE
        }
    }
}
