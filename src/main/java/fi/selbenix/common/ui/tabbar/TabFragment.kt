package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.R

/**
 * Holds the navigation stack of one tab in its child fragment manager: the tab's root screen, with
 * the screens opened from it stacked above. The stack is restored with the fragment, so a tab keeps
 * its place while another tab is shown and across activity recreation.
 */
class TabFragment : Fragment() {
    /** Set by the controller before the fragment is added; null once added or when restored. */
    private var rootFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context).apply {
            id = R.id.common_tab_fragment_container
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored stack is put back by the child fragment manager; only a new tab gets its root.
        val root = rootFragment ?: return
        rootFragment = null
        if (childFragmentManager.findFragmentById(R.id.common_tab_fragment_container) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.common_tab_fragment_container, root)
                .commit()
        }
    }

    /** Shows fragment above the current screen of this tab; back returns to the screen below. */
    fun push(fragment: Fragment) {
        if (!isAdded) return
        childFragmentManager.beginTransaction()
            .replace(R.id.common_tab_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Removes every screen above the root screen. */
    fun popToRoot() {
        if (!isAdded || childFragmentManager.backStackEntryCount == 0) return
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Pops one screen; false when only the root screen is left. */
    fun popScreen(): Boolean {
        if (!isAdded || childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    companion object {
        internal fun create(rootFragment: Fragment): TabFragment =
            TabFragment().also { it.rootFragment = rootFragment }

        /**
         * Pops a screen off the stack of the tab shown in fragmentManager. False when that tab is at its
         * root (or no tab is shown), so the caller goes on with its own back handling.
         */
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            val shown = fragmentManager.fragments
                .filterIsInstance<TabFragment>()
                .firstOrNull { it.isAdded && !it.isHidden }
                ?: return false
            return shown.popScreen()
        }
    }
}
