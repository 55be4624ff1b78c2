package fi.selbenix.booklibraryui.fragments.details

import android.view.View
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment

/**
 * Sets up the book actions button (download, delete, mark as read) in this detail view: shown for
 * a whole book, hidden for a single track, and [onClick] runs on a tap. Returns the button, or
 * null when the layout has none.
 */
fun View.configureBookActionsButton(viewMode: BookDetailsFragment.ViewMode, onClick: () -> Unit): View? {
    val button = findViewById<View>(R.id.booklibraryui_detail_book_actions_button) ?: return null
    button.isVisible = viewMode == BookDetailsFragment.ViewMode.BOOK
    button.setOnClickListener { onClick() }
    return button
}
