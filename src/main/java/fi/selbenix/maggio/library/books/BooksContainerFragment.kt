/*
 * Hosts the book library UI inside a fragment. The tab identifiers passed to create travel through
 * the arguments bundle, are turned into Tab values on first use, and are handed with the inflated
 * root view to the shared BookLibraryController once it resolves. The controller is reached
 * through an optional provider wrapper, so each call copes with it being absent. The binding is
 * kept from onCreateView because onViewCreated needs its root, and tab visibility changes are
 * forwarded to the controller.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.rxjava.disposables.CompositeDisposable

public class BooksContainerFragment : Fragment(), TabVisibility {
    private var binding: MFragmentBooksBinding? = null

    public companion object {
        private const val KEY_TABS = "tabs"

        /**
         * The identifiers keep their order through the bundle, so the first one that resolves to a
         * Tab becomes the initial tab.
         */
        public fun create(tabs: List<String>): BooksContainerFragment {
            return BooksContainerFragment().apply {
                arguments =
                    Bundle().apply {
                        putStringArrayList(KEY_TABS, ArrayList(tabs))
                    }
            }
        }
    }

    /**
     * Resolved once, on first access; identifiers that tabFromIdentifier maps to null are dropped,
     * and missing arguments give an empty list.
     */
    private val tabs: List<Tab> by lazy {
        arguments
            ?.getStringArrayList(KEY_TABS)
            ?.mapNotNull { tabIdentifier -> tabFromIdentifier(tabIdentifier) }
            ?: emptyList()
    }

    private val bookLibraryController: ProviderSingleOptionalWrapper<BookLibraryController> =
        Provider.bookLibraryController

    private val userProfile: UserProfile = Provider.static.userProfile

    private val disposeBag: CompositeDisposable = CompositeDisposable()

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MFragmentBooksBinding.inflate(inflater, container, false).also { this.binding = it }
        return binding.root
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        val activity = context as? Activity ?: return

        // Tells the controller the view is going away, passing the same activity that
        // showLibraryInView received.
        bookLibraryController.get {
            it?.onDestroyView(activity)
        }

        // Only cleared here, while onDestroy disposes the bag once the fragment itself ends.
        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Forwarded through get, so when the controller resolves to null the visibility change is
        // dropped.
        bookLibraryController.get {
            it?.setLibraryVisible(visible)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val activity = context as? Activity ?: return
        val binding = this.binding ?: return
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            // A controller that resolves to null leaves the container without library content.
            val controller = bookLibraryController.value() ?: return@launchWithOuterScope
            // initialTab takes the first tab, so at least one identifier given to create must
            // resolve to a Tab.
            controller.showLibraryInView(
                activity,
                binding.root,
                childFragmentManager,
                tabs = tabs,
                initialTab = tabs.first(),
            )
        }
    }
}
