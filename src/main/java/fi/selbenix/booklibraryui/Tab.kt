package fi.selbenix.booklibraryui

import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.fragments.AllBooksFragment
import fi.selbenix.booklibraryui.fragments.CompositionFragment
import fi.selbenix.booklibraryui.fragments.LibraryFragment
import fi.selbenix.common.ui.tabbar.ITab

/**
 * The library's tabs. [id] is the tab bar item's id, which the tab's root screen also uses as its
 * action bar id.
 */
enum class Tab(
    override val id: Int,
    override val titleResId: Int,
    override val iconResId: Int,
) : ITab {
    FEATURED(R.id.booklibraryui_navigation_featured, R.string.booklibraryui_title_featured, R.drawable.booklibraryui_tab_featured),
    ALL_BOOKS(R.id.booklibraryui_navigation_all_books, R.string.booklibraryui_title_all_books, R.drawable.booklibraryui_tab_all_books),
    MUSIC(R.id.booklibraryui_navigation_music, R.string.booklibraryui_title_music, R.drawable.booklibraryui_tab_music),
    PODCASTS(R.id.booklibraryui_navigation_podcast, R.string.booklibraryui_title_podcasts, R.drawable.booklibraryui_tab_podcasts),
    LIBRARY(R.id.booklibraryui_navigation_library, R.string.booklibraryui_title_library, R.drawable.booklibraryui_tab_library);

    override fun createRootFragment(): Fragment = when (this) {
        FEATURED -> CompositionFragment.createFeaturedFragment()
        ALL_BOOKS -> AllBooksFragment()
        MUSIC -> CompositionFragment.createMusicFragment()
        PODCASTS -> CompositionFragment.createPodcastsFragment()
        LIBRARY -> LibraryFragment()
    }

    companion object {
        /** The tabs shown when the host names none: featured books, all books, and the user's library. */
        val defaultTabs: List<ITab> = listOf(FEATURED, ALL_BOOKS, LIBRARY)
    }
}
