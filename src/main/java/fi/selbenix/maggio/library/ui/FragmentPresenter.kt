package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions.assertMainThread
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

/**
 * Handle fragment presentation.  This happens via a container view controller that hosts fragments
 * in a fragment manager.
 *
 * @param containerViewId id of the container fragments will be inserted into
 * @param containerView container view that is holding the container in its view hierarchy
 * @param fragmentManager fragment manager used to present and dismiss the fragments inside the container
 */
class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {

    /**
     * This is null after invalidate(), and every presentation call then does nothing.
     */
    override var fragmentManager: FragmentManager? = fragmentManager
        private set

    /** The context of the container the fragments are shown in. */
    val context: Context
        get() = containerView.context

    /**
     * Callback to be invoked when a modally presented fragment is dismissed. Once the callback has
     * fired it will automatically be set to null.
     */
    var closeCallback: (() -> Unit)? = null

    // Invoked whenever the back stack is changed, either during presentation or dismissal. By checking
    // the number of entries, we can detect when there are no more fragment and thus inform tab bar
    // controllers that they should be visible again.
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        // This refers to the constructor's manager, not the nullable property, so it still works
        // after invalidate() until the listener is removed.
        if (fragmentManager.backStackEntryCount == 0) {
            for (fragment in fragmentManager.fragments) {
                if (fragment.isVisible && fragment is TabVisibility) {
                    fragment.onTabVisibilityChanged(true)
                }
            }
        }
    }

    init {
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    /**
     * Invalidate any state held that is specific to a given fragment manager.  This needs to be called
     * when the manager holding instance of this is destroyed.
     */
    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        fragmentManager = null
   }

    fun isPresentingFragment(): Boolean {
        // This counts child views, so views added through showView also count as presenting.
        return containerView.childCount != 0
    }

    /**
     * Present a fragment as the new current horizontal content of this container.
     */
    @JvmOverloads
    fun presentFragment(
        fragment: Fragment,
        tag: String,
        withAnimation: Boolean = false,
    ) {
        assertMainThread()

        fragmentManager?.let {
            val transaction = it.beginTransaction()

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            if (withAnimation) {
                transaction.setCustomAnimations(
                    R.anim.m_slide_fade_in_up,
                    R.anim.m_fade_out,
                    R.anim.m_fade_in,
                    R.anim.m_slide_out_down,
                )
            }

            // Replace plus a back stack entry under the same tag, so popFragment restores the
            // previous content.
            transaction.replace(containerViewId, fragment, tag)
            transaction.addToBackStack(tag)

            transaction.commit()
        }
    }

    /**
     * Present a fragment modally, replacing the current content of this container without adding
     * it to the back stack.
     */
    fun presentModalFragment(
        fragment: Fragment,
        tag: String,
    ) {
        assertMainThread()

        fragmentManager?.let {
            val transaction = it.beginTransaction()

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // There is no back stack entry, so popFragment does not undo this. Use closeFragment
            // instead.
            transaction.replace(containerViewId, fragment, tag)

            transaction.commit()
        }
    }

    /**
     * Present a fragment as a modal overlay above the current content of this container. If this
     * is done via [presentModalFragment] the fragment would replace the current content, but this
     * function allows presenting over the currently shown content.
     */
    fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
        assertMainThread()
        fragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.setCustomAnimations(
                R.anim.m_slide_fade_in_up,
                R.anim.m_fade_out,
                R.anim.m_fade_in,
                R.anim.m_slide_out_down,
            )
            // add keeps the current content underneath. The back stack entry lets popFragment
            // remove the overlay.
            transaction.add(containerViewId, fragment, tag)
            transaction.addToBackStack(tag)
            transaction.commit()
        }
    }

    /**
     * Close a fragment modally presented with [presentModalFragment]. This will also call the close
     * callback provided to this instance, if any.
     */
    fun closeFragment(fragment: Fragment) {
        assertMainThread()

        fragmentManager?.let {
            val transaction = it.beginTransaction()

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            transaction.remove(fragment)

            // commitNow removes the fragment before the callback runs.
            transaction.commitNow()

            closeCallback?.let { callback ->
                callback()

                // Cleared after the call, so each assignment fires at most once.
                this@FragmentPresenter.closeCallback = null
            }
        }
    }

    /**
     * Pop fragment presented with [presentFragment].
     */
    fun popFragment() {
        assertMainThread()

        fragmentManager?.popBackStack()
    }

    /**
     * Pop the whole back stack of this container.
     */
    fun popToRoot() {
        assertMainThread()

        // A null name with INCLUSIVE pops every entry. The empty back stack then makes the
        // listener show tab-visible fragments again.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    // CmpPresentationHelper
    // --------------------------------------------------

    override fun showView(view: View) {
        assertMainThread()

        // A view that already has a parent is left alone, so repeated calls add it only once.
        if (view.parent == null) {
            // The params are created first so their fields can be set. MATCH_PARENT in both
            // directions fills the container.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }

    override fun removeView(view: View) {
        assertMainThread()

        // A view without a parent is skipped, so a second call does nothing.
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }
}
