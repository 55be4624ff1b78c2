/*
 * Hosts a tab switcher inside a drawer. A top bar shows either the app logo (first tab) or the
 * current tab's title, and a menu button opens a drawer list of tabs run by TabListManager. The
 * ViewPager drives the title through a page listener, and picking a drawer entry drives the
 * ViewPager. Every method here needs inflation to be finished first. setViewPager and setAppLogo
 * should come before setTabTitleProvider and setTheme, since those two read the pager, logo and
 * colorize flag at the moment they are called.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class MenuTabNavigator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : DrawerLayout(context, attrs, defStyle), TabNavigator {

    private lateinit var tabsListView: RecyclerView
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView
    private lateinit var toolbar: View
    private lateinit var menuButton: ImageButton
    /**
     * Built anew on each setTabTitleProvider call, which also attaches the menu button's click
     * listener, so the button does nothing before a provider is set.
     */
    private lateinit var tabListManager: TabListManager

    private var viewPager: ViewPager? = null
    private var topScrollListener: TapToScrollToTopListener? = null
    private var appLogo: Drawable? = null
    private var tabTitleProvider: TabTitleProvider? = null
    /**
     * Read only by setTheme, so a later setAppLogo call does not change the logo tint until
     * setTheme runs again.
     */
    private var colorizeAppLogo: Boolean = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(R.id.library_top_bar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)

        // Tapping either the text title or the logo forwards to the scroll-to-top listener, and
        // does nothing if none is set.
        tabTitleView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        tabTitleImageView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }

        tabsListView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    fun setAppLogo(appLogo: Drawable, colorizeAppLogo: Boolean) {
        this.colorizeAppLogo = colorizeAppLogo
        this.appLogo = appLogo
    }

    /**
     * Forwards to the current ViewPager; if setViewPager has not run yet, the listener is not
     * registered anywhere.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        // The lambda moves the pager with smooth scrolling when a drawer entry is chosen;
        // TabListManager closes the drawer right after calling it.
        tabListManager = TabListManager(
            tabsListView,
            this,
            tabTitleProvider,
            LayoutInflater.from(context)
        ) { position ->
            viewPager?.setCurrentItem(position, true)
        }

        menuButton.setOnClickListener {
            // Opens the drawer scrolled to the current page, falling back to index 0 when no pager
            // is set.
            tabListManager.openDrawer(viewPager?.currentItem ?: 0)
        }

        // Shows the title for the current page at once, because the page listener only fires on
        // later page changes.
        showTitle(viewPager?.currentItem ?: 0)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // Tints the logo with the title colour only when setAppLogo asked for it; otherwise any
        // earlier tint is removed.
        if (colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The identity check keeps the same pager from getting a second title listener if this is
        // called twice.
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    showTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            this.viewPager = viewPager
        }
    }

    private fun showTitle(tabIndex: Int) {
        // Index 0 is always shown as the logo, never as text; e.g. page 0 shows appLogo, while
        // page 3 shows getTitle(3).
        if (tabIndex == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a provider the views keep whatever they showed before instead of being
            // cleared.
            val tabTitleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = tabTitleProvider.getTitle(tabIndex)
        }
    }
}
