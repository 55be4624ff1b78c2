package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNewsFragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsSectionFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.editions.EditionsContainerFragment
import fi.selbenix.maggio.library.ui.editions.IssuesFragment

/**
 * The library's tab structure: one bottom bar item per tab group (or per tab when the config has
 * no groups), each showing its page in the library's fragment container. Pages are kept (hidden)
 * when another item is selected, so they keep their state. With the config's menu navigation the
 * layout has a menu drawer ([tabNavigator]) instead of the bar: it lists the same items and pages
 * through them in the layout's view pager.
 */
class LibraryViewController(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView?,
    private val tabNavigator: MenuTabNavigator?,
    bottomTabBarConfiguration: BottomTabBarConfiguration,
    tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    private val isIssuesPlatformBased: Boolean,
) {
    /** One bottom bar item: its identifier, title and the tabs its page shows. */
    private data class BarItem(val identifier: String, val title: String, val tabs: List<TabConfiguration>)

    private val items: List<BarItem>
    private var selectedIndex = -1

    /** The drawer's pages; null with the bottom bar. */
    private var viewPager: ViewPager? = null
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

        if (tabNavigator != null) {
            configureDrawer(tabNavigator)
        } else {
            configureBar(bottomNavigationView!!, bottomTabBarConfiguration)
            if (items.isNotEmpty()) select(0)
        }
    }

    /** The drawer lists the items (a tab group each); picking one pages to it. */
    private fun configureDrawer(navigator: MenuTabNavigator) {
        val pager = activity.findViewById<ViewPager>(R.id.m_library_view_pager)
        pager.adapter = object : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = items.size

            override fun getItem(position: Int): Fragment = createPage(position, items[position])
        }
        viewPager = pager
        // A page presented in the library's container (it replaces the container's fragments) covers the pager.
        fragmentManager.addOnBackStackChangedListener {
            pager.visibility = if (fragmentManager.backStackEntryCount > 0) View.INVISIBLE else View.VISIBLE
        }
        navigator.setViewPager(pager)
        navigator.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectedIndex = position
                frontSectionChangeNotifier.onPageSelected(position)
            }
        })
        AppLogoProvider(Provider.static.userProfile.appConfig?.topBarConfig).appLogoDrawable?.let {
            navigator.setAppLogo(it, false)
        }
        navigator.setTabTitleProvider(object : TabTitleProvider {
            override val count: Int get() = items.size

            override fun getTitle(position: Int): String = items[position].title

            override fun getTabGroup(position: Int): String = items[position].identifier
        })
        if (items.isNotEmpty()) {
            selectedIndex = 0
            frontSectionChangeNotifier.onPageSelected(0)
        }
    }

    private fun configureBar(bottomNavigationView: BottomNavigationView, configuration: BottomTabBarConfiguration) {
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
        // A page presented in the library's container covers the tab pages, which keep their views (and top bars).
        val tabContainer = activity.findViewById<View>(R.id.m_library_tab_container)
        fragmentManager.addOnBackStackChangedListener {
            tabContainer.visibility = if (fragmentManager.backStackEntryCount > 0) View.INVISIBLE else View.VISIBLE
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
        viewPager?.let {
            it.currentItem = index
            return
        }
        val bottomNavigationView = bottomNavigationView ?: return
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
            transaction.add(R.id.m_library_tab_container, page, tag(item))
        }
        transaction.commitNow()
        selectedIndex = index
        frontSectionChangeNotifier.onPageSelected(index)
    }

    /**
     * A page of news tabs is the section front of its first feed, under its top bar; a page of issue tabs (when the
     * app has an issue catalogue) shows the issue screens; a page of library tabs (featured, music, podcasts,
     * categories, my library) is the books library with those tabs.
     */
    private fun createPage(position: Int, item: BarItem): Fragment {
        val first = item.tabs.first()
        val feedConfig = first.newsFeedConfig
        val issueTabs = item.tabs.filter { it.type in ISSUE_TAB_TYPES }
        return if (item.tabs.all { it.type == LOCAL_NEWS_TAB_TYPE }) {
            // The areas of a local-news group: the user picks them and reads their combined feed.
            LocalNewsFragment.create(item.identifier)
        } else if (feedConfig != null) {
            NewsSectionFragment.newInstance(position, feedConfig, item.identifier, first.title ?: first.identifier)
        } else if (isIssuesPlatformBased && issueTabs.isNotEmpty()) {
            // The issue tabs (shelf, springboard, bookmarks, editorial picks) of an app with an issue catalogue.
            EditionsContainerFragment.create(issueTabs.map { it.title ?: it.identifier }, issueTabs.map { it.type!! })
        } else {
            BooksContainerFragment.create(item.tabs.map { it.identifier })
        }
    }

    private fun tag(item: BarItem) = "library-tab-${item.identifier}"

    fun onDestroyView() {
        bottomNavigationView?.setOnItemSelectedListener(null)
        bottomNavigationView?.setOnItemReselectedListener(null)
        selectedIndex = -1
    }

    private companion object {
        /** BottomNavigationView holds at most five items. */
        const val MAX_ITEMS = 5

        /** The type of the tabs of a local-news area. */
        const val LOCAL_NEWS_TAB_TYPE = "local_news"

        /** The tab types of the issue screens. */
        val ISSUE_TAB_TYPES = setOf(IssuesFragment.TYPE_ISSUES, IssuesFragment.TYPE_SPRINGBOARD, IssuesFragment.TYPE_BOOKMARKS, IssuesFragment.TYPE_EDITORIAL_PICKS)
    }
}
