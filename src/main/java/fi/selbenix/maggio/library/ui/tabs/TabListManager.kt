/*
 * Wires a RecyclerView of tab titles into a DrawerLayout. It installs the adapter and a
 * group-spacing decoration, and it listens to the drawer opening and closing to switch swipe
 * locking on and off. It also opens and closes the drawer around the list. A chosen row runs the
 * caller's callback and then closes the drawer.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (position: Int) -> Unit,
) : DrawerLayout.DrawerListener {

    private val listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { position ->
        callback(position)
        closeDrawer()
    }

    init {
        // Clears existing decorations first, so building a new manager for the same list does not
        // stack spacing.
        while (listView.itemDecorationCount > 0) {
            listView.removeItemDecorationAt(0)
        }
        listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // Only rows before the last one are considered: a row whose group differs from the
                // next row's gets the group margin below it. For example, groups A, A, B give
                // spacing under row 1 only.
                if (position < tabTitleProvider.count - 1) {
                    val currentSection = tabTitleProvider.getTabGroup(position)
                    val nextSection = tabTitleProvider.getTabGroup(position + 1)

                    if (currentSection != nextSection) {
                        outRect.bottom = parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                    } else {
                        outRect.bottom = 0
                    }
                }
            }
        })

        listView.adapter = listAdapter
        // setDrawerListener keeps a single listener, replacing any earlier one, so the newest
        // manager receives the drawer events.
        drawerLayout.setDrawerListener(this)
        // Starts locked closed so the user cannot swipe the drawer open; it opens only through
        // openDrawer.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        // The guard skips a close call when the drawer is already shut.
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allowSwipe: Boolean) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // Unlocked while open so the user can swipe it shut; onDrawerClosed locks it again.
        setAllowSwipe(true)
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    fun openDrawer(tabIndex: Int) {
        // Scrolls to the current tab before opening so its row is in view; the open call is
        // skipped when the drawer is already open.
        listView.scrollToPosition(tabIndex)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }

}
