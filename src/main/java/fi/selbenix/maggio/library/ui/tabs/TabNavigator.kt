package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/** A navigator over the tabs of a view pager (a menu drawer with the current tab's title). */
interface TabNavigator {
    fun setViewPager(viewPager: ViewPager)

    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)

    fun setTheme(theme: TabNavigatorTheme)
}
