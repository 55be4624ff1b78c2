package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/**
 * Builds the action bar of each library screen. The host app may give its own through
 * [BookLibraryController.configureViews]; otherwise the library uses its ActionBarController.
 */
interface ActionBarProvider {
    /** The clicks on the bar's buttons. */
    val onButtonClicked: Observable<ButtonClick>

    /**
     * Sets up actionBarView (inside actionBarContainerView) for a screen: fragmentId is the tab id of
     * a tab's root screen, or null for other screens; title is the screen's title, if any. The
     * Single gives what the bar adds to the screen (a miniplayer); null when the bar adds nothing.
     */
    fun actionBar(
        fragmentId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    /** Called when the library's views go away; drops what the provider holds of them. */
    fun onDestroyView()

    sealed class ButtonClick {
        /** Back to the previous screen. */
        object Back : ButtonClick()

        /** Open the actions of the book shown. */
        object BookActions : ButtonClick()
    }

    /** A miniplayer the bar shows, and how it is laid out (null: as it is). */
    data class ExtraContents(
        val miniplayerView: BooklibraryuiMiniplayerBinding?,
        val miniplayerConfig: MiniplayerController.Config?,
    )
}
