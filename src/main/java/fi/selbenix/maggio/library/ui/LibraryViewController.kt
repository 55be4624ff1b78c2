package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.editions.EditionsContainerFragment
import fi.selbenix.maggio.library.ui.editions.IssuesFragment

/**
 * The library's tab structure: one bottom bar item per tab group (or per tab when the config has
 * no groups), each showing its page in the library's fragment container. Pages are kept (hidden)
 * when another item is selected, so they keep their state.
 */
class LibraryViewController(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    bottomTabBarConfiguration: BottomTabBarConfiguration,
    tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    private val isIssuesPlatformBased: Boolean,
) {
    /** One bottom bar item: its identifier, title and the tabs its page shows. */
    private data class BarItem(val identifier: String, val title: String, val tabs: List<TabConfiguration>)

    private val items: List<BarItem>
    private var selectedIndex = -1
    private val frontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier

    init {
        val tabsById = tabConfigurations.associateBy { it.identifier }
        items = if (tabGroups != null) {
            tabGroups.mapNotNull { group ->
                val tabs = group.tabIdentifiers.orEmpty().mapNotNull { tabsById[it] }
                if (tabs.isEmpty()) null else BarItem(group.identifier, group.name ?: group.identifier, tabs)
            }
        } else {
            tabConfigurations.map { BarItem(it.identifier, it.title ?: it.identifier, listOf(it)) }
        }.take(MAX_ITEMS)

        configureBar(bottomTabBarConfiguration)
        if (items.isNotEmpty()) select(0)
    }

    private fun configureBar(configuration: BottomTabBarConfiguration) {
        val menu = bottomNavigationView.menu
        menu.clear()
        items.forEachIndexed { index, item -> menu.add(Menu.NONE, index, index, item.title) }
        // One page needs no bar.
        bottomNavigationView.visibility = if (items.size > 1) View.VISIBLE else View.GONE
        bottomNavigationView.labelVisibilityMode = if (configuration.showLabels != false) {
            NavigationBarView.LABEL_VISIBILITY_LABELED
        } else {
            NavigationBarView.LABEL_VISIBILITY_UNLABELED
        }
        configuration.backgroundColor?.let { bottomNavigationView.setBackgroundColor(it.colorForCurrentTheme(activity)) }
        val selected = configuration.selectedColor?.colorForCurrentTheme(activity)
        val unselected = configuration.unselectedColor?.colorForCurrentTheme(activity)
        if (selected != null && unselected != null) {
            val colors = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(selected, unselected),
            )
            bottomNavigationView.itemIconTintList = colors
            bottomNavigationView.itemTextColor = colors
        }
        bottomNavigationView.setOnItemSelectedListener { menuItem ->
            select(menuItem.itemId)
            true
        }
        // Tapping the selected item again goes back to its root page.
        bottomNavigationView.setOnItemReselectedListener {
            Provider.fragmentPresenter.value?.popToRoot()
        }
    }

    /** Shows the page holding the tab (or tab group) [tab]; unknown identifiers are ignored. */
    fun showTab(tab: String) {
        val index = items.indexOfFirst { item -> item.identifier == tab || item.tabs.any { it.identifier == tab } }
        if (index < 0) {
            Log.warn("No tab $tab to show")
            return
        }
        if (bottomNavigationView.selectedItemId != index) {
            // The bar's listener then selects the page.
            bottomNavigationView.selectedItemId = index
        } else {
            select(index)
        }
    }

    private fun select(index: Int) {
        if (index == selectedIndex || fragmentManager.isStateSaved) return
        val transaction = fragmentManager.beginTransaction()
        items.forEachIndexed { i, item ->
            val fragment = fragmentManager.findFragmentByTag(tag(item))
            if (i != index && fragment != null && !fragment.isHidden) {
                transaction.hide(fragment)
                (fragment as? TabVisibility)?.onTabVisibilityChanged(false)
            }
        }
        val item = items[index]
        val existing = fragmentManager.findFragmentByTag(tag(item))
        if (existing != null) {
            transaction.show(existing)
            (existing as? TabVisibility)?.onTabVisibilityChanged(true)
        } else {
            val page = createPage(index, item)
            transaction.add(R.id.m_library_fragment_container, page, tag(item))
        }
        transaction.commitNow()
        selectedIndex = index
        frontSectionChangeNotifier.onPageSelected(index)
    }

    /**
     * A page of news tabs is the section front of its first feed; a page of issue tabs (when the
     * app has an issue catalogue) shows the issue screens; a page of library tabs (featured, music,
     * podcasts, categories, my library) is the books library with those tabs.
     */
    private fun createPage(position: Int, item: BarItem): Fragment {
        val first = item.tabs.first()
        val feedConfig = first.newsFeedConfig
        val issueTabs = item.tabs.filter { it.type in ISSUE_TAB_TYPES }
        return if (feedConfig != null) {
            News3000Fragment.newInstance(position, feedConfig, item.identifier, first.title ?: first.identifier)
        } else if (isIssuesPlatformBased && issueTabs.isNotEmpty()) {
            // The issue tabs (shelf, springboard, bookmarks, editorial picks) of an app with an issue catalogue.
            EditionsContainerFragment.create(issueTabs.map { it.title ?: it.identifier }, issueTabs.map { it.type!! })
        } else {
            BooksContainerFragment.create(item.tabs.map { it.identifier })
        }
    }

    private fun tag(item: BarItem) = "library-tab-${item.identifier}"

    fun onDestroyView() {
        bottomNavigationView.setOnItemSelectedListener(null)
        bottomNavigationView.setOnItemReselectedListener(null)
        selectedIndex = -1
    }

    private companion object {
        /** BottomNavigationView holds at most five items. */
        const val MAX_ITEMS = 5

        /** The tab types of the issue screens. */
        val ISSUE_TAB_TYPES = setOf(IssuesFragment.TYPE_ISSUES, IssuesFragment.TYPE_SPRINGBOARD, IssuesFragment.TYPE_BOOKMARKS, IssuesFragment.TYPE_EDITORIAL_PICKS)
    }
}
