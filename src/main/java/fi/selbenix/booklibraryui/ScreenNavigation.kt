package fi.selbenix.booklibraryui

import android.view.View
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.feed.ViewState

/**
 * Opens [fragment] in the library's current tab, on top of [source] (or in the host's container
 * when [source] is not in the tabs).
 */
fun openFragmentInCurrentBookLibraryTab(source: Fragment, fragment: Fragment) {
    Provider.bookLibraryController.get()?.openFragmentInCurrentTab(fragment, source)
}

@JvmName("openFragmentInCurrentBookLibraryTabFromThis")
fun Fragment.openFragmentInCurrentBookLibraryTab(fragment: Fragment) =
    openFragmentInCurrentBookLibraryTab(this, fragment)

/** Shows the one of [contentView] (if any), [loadingView] and [errorView] that [viewState] asks for. */
fun updateViewsWithViewState(viewState: ViewState, contentView: View?, loadingView: View, errorView: View) {
    contentView?.visibility = if (viewState == ViewState.CONTENT) View.VISIBLE else View.GONE
    loadingView.visibility = if (viewState == ViewState.LOADING) View.VISIBLE else View.GONE
    errorView.visibility = if (viewState == ViewState.ERROR) View.VISIBLE else View.GONE
}
