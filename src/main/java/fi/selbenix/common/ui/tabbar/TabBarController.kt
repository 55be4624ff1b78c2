package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Log

/**
 * Shows one [TabFragment] per tab in the view viewId of fragmentManager, with the tabs in the bottom
 * or the top tab bar (whichever is given). Only the current tab's fragment is shown; the others are
 * hidden and keep their stacks. A tab's fragment is created the first time the tab is opened.
 * Selecting the current tab again returns it to its root screen.
 * After onDestroyView every method does nothing, or returns false or null.
 */
class TabBarController(
    activity: Activity,
    fragmentManager: FragmentManager?,
    bottomTabBarView: BottomNavigationView?,
    topTabBarView: TabLayout?,
    @IdRes private val viewId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    badgeId: Int?,
    showLabels: Boolean,
) {
    private var fragmentManager: FragmentManager? = fragmentManager
    private var bottomTabBarView: BottomNavigationView? = bottomTabBarView
    private var topTabBarView: TabLayout? = topTabBarView

    var currentTab: ITab? = null
        private set

    private val topTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            tabWithId(tab.id)?.let { showTab(it) }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) = Unit

        override fun onTabReselected(tab: TabLayout.Tab) {
            tabWithId(tab.id)?.let { tabFragment(it)?.popToRoot() }
        }
    }

    init {
        bottomTabBarView?.let { bar ->
            tabs.forEachIndexed { index, tab ->
                bar.menu.add(Menu.NONE, tab.id, index, activity.getString(tab.titleResId))
                    .setIcon(tab.iconResId)
            }
            bar.labelVisibilityMode = if (showLabels) {
                NavigationBarView.LABEL_VISIBILITY_LABELED
            } else {
                NavigationBarView.LABEL_VISIBILITY_UNLABELED
            }
            badgeId?.let { bar.getOrCreateBadge(it) }
            bar.selectedItemId = initialTab.id
            bar.setOnItemSelectedListener { item ->
                val tab = tabWithId(item.itemId)
                if (tab != null) showTab(tab)
                tab != null
            }
            bar.setOnItemReselectedListener { item ->
                tabWithId(item.itemId)?.let { tabFragment(it)?.popToRoot() }
            }
        }

        topTabBarView?.let { bar ->
            tabs.forEach { tab ->
                bar.addTab(bar.newTab().setId(tab.id).setText(tab.titleResId), tab == initialTab)
            }
            bar.addOnTabSelectedListener(topTabSelectedListener)
        }

        showTab(initialTab)
    }

    fun hasTab(tab: ITab): Boolean = tabs.contains(tab)

    /** Opens tab and selects it in the tab bar; a tab that is not in this controller is ignored. */
    fun switchToTab(tab: ITab) {
        if (!hasTab(tab)) {
            Log.warn { "No tab ${tab.id} in the tab bar" }
            return
        }
        showTab(tab)
        selectInTabBar(tab)
    }

    /** Shows fragment above the current screen of the current tab. */
    fun openFragment(fragment: Fragment) {
        val tab = currentTab ?: return
        tabFragment(tab)?.push(fragment)
    }

    /** Whether fragment is shown inside one of this controller's tabs (at any depth). */
    fun isFragmentInTabs(fragment: Fragment): Boolean {
        val fragmentManager = fragmentManager ?: return false
        var parent: Fragment? = fragment.parentFragment
        while (parent != null) {
            if (parent is TabFragment && parent.isAdded && parent.parentFragmentManager === fragmentManager &&
                tabs.any { tagFor(it) == parent.tag }
            ) {
                return true
            }
            parent = parent.parentFragment
        }
        return false
    }

    fun popAllTabsToRoot() {
        tabs.forEach { tabFragment(it)?.popToRoot() }
    }

    /**
     * After the activity is recreated, the restored fragments and the tab bar may disagree: shows the
     * current tab's fragment only, and selects that tab in the bar.
     */
    fun checkTabBarState() {
        val tab = currentTab ?: return
        showTab(tab)
        selectInTabBar(tab)
    }

    fun onDestroyView() {
        bottomTabBarView?.setOnItemSelectedListener(null)
        bottomTabBarView?.setOnItemReselectedListener(null)
        topTabBarView?.removeOnTabSelectedListener(topTabSelectedListener)
        bottomTabBarView = null
        topTabBarView = null
        fragmentManager = null
        currentTab = null
    }

    private fun tabWithId(id: Int): ITab? = tabs.firstOrNull { it.id == id }

    private fun tagFor(tab: ITab): String = "tabbar_tab_${tab.id}"

    private fun tabFragment(tab: ITab): TabFragment? =
        fragmentManager?.findFragmentByTag(tagFor(tab)) as? TabFragment

    private fun selectInTabBar(tab: ITab) {
        bottomTabBarView?.let { bar ->
            if (bar.selectedItemId != tab.id) bar.selectedItemId = tab.id
        }
        topTabBarView?.let { bar ->
            val index = tabs.indexOf(tab)
            if (bar.selectedTabPosition != index) bar.getTabAt(index)?.select()
        }
    }

    private fun showTab(tab: ITab) {
        val fragmentManager = fragmentManager ?: return
        currentTab = tab
        val transaction = fragmentManager.beginTransaction()
        tabs.filter { it != tab }.forEach { other ->
            tabFragment(other)?.let { if (!it.isHidden) transaction.hide(it) }
        }
        val existing = tabFragment(tab)
        if (existing != null) {
            if (existing.isHidden) transaction.show(existing)
        } else {
            transaction.add(viewId, TabFragment.create(tab.createRootFragment()), tagFor(tab))
        }
        // Committed at once, so the next switch finds the fragment added here by its tag.
        transaction.commitNow()
    }
}
