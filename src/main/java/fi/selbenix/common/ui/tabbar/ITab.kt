package fi.selbenix.common.ui.tabbar

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * One tab of a [TabBarController]: its item in the tab bar and the screen at the root of its
 * navigation stack.
 */
interface ITab {
    /** The tab bar item's id; unique among the tabs of one controller. */
    @get:IdRes
    val id: Int

    @get:StringRes
    val titleResId: Int

    @get:DrawableRes
    val iconResId: Int

    /** A new instance of the screen shown when the tab is opened (and after popping to root). */
    fun createRootFragment(): Fragment
}
