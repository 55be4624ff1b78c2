package fi.selbenix.booklibraryui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding

/**
 * Puts the title and author view (booklibraryui_detail_title_author) into the header's title
 * container, replacing whatever it held.
 */
fun inflateTitleAuthorView(inflater: LayoutInflater, binding: BooklibraryuiDetailCoverHeaderBinding) {
    val container = binding.booklibraryuiDetailTitleAuthorContainer
    container.removeAllViews()
    inflater.inflate(R.layout.booklibraryui_detail_title_author, container, true)
}

/**
 * Shows [title] and [author] in the header's title view; a null or blank text hides its line.
 */
fun BooklibraryuiDetailCoverHeaderBinding.setTitleAuthorStrings(title: String?, author: String?) {
    val container = booklibraryuiDetailTitleAuthorContainer
    container.findViewById<TextView>(R.id.booklibraryui_detail_title)?.showText(title)
    container.findViewById<TextView>(R.id.booklibraryui_detail_author)?.showText(author)
}

@JvmName("setTitleAuthorStringsOf")
fun setTitleAuthorStrings(binding: BooklibraryuiDetailCoverHeaderBinding, title: String?, author: String?) =
    binding.setTitleAuthorStrings(title, author)

/**
 * Lets the header start at the very top (used where no cover background sits above it).
 */
fun BooklibraryuiDetailCoverHeaderBinding.removeTopMarginFromTopContainer() {
    val params = booklibraryuiDetailTopContainer.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    if (params.topMargin != 0) {
        params.topMargin = 0
        booklibraryuiDetailTopContainer.layoutParams = params
    }
}

private fun TextView.showText(text: String?) {
    this.text = text
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}
