/*
 * Builds the book library screen inside a given container: it inflates the layout, keeps either
 * the top or the bottom tab bar, and wires up an action bar, a TabBarController and, if enabled, a
 * miniplayer. A ContentState listener calls updateViews, which switches the waiting spinner and
 * the failure view. onDestroyView releases every view and activity reference, removes the listener
 * and disposes subscriptions. After that, methods that go through the nulled fields do nothing or
 * return false.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import fi.selbenix.booklibraryui.controllers.ActionBarController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBinding
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * A non-null actionBarProvider replaces the built-in ActionBarController. tabBarType defaults to
 * TOP.
 */
public class BookLibraryViewController(
        bookLibraryController: BookLibraryController,
        activity: Activity,
        containerView: ViewGroup,
        fragmentManager: FragmentManager?,
        tabBarType: TabBarType = TabBarType.TOP,
        tabs: List<ITab>,
        initialTab: ITab,
        configuration: BookLibraryUiConfiguration?,
        contentState: ContentState,
        actionBarProvider: ActionBarProvider?,
        featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
) {
    private var fragmentManager: FragmentManager?

    public var activity: Activity? = activity
        private set

    public var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = featuredHeaderViewUpdater
        private set

    public var contentState: ContentState? = contentState
        private set

    /**
     * Kept in a field so that the same instance passed to addListener can later be passed to
     * removeListener in onDestroyView.
     */
    private val contentUpdateListener = { _: ContentState.State -> updateViews() }

    /**
     * Holds the Back-click subscription of the built-in action bar and is disposed in
     * onDestroyView.
     */
    private val disposeBag = CompositeDisposable()

    private var binding: BooklibraryuiMainLayoutBinding?

    public var actionBarProvider: ActionBarProvider?
        private set
    public var tabBarController: TabBarController?
        private set
    public var miniplayerController: MiniplayerController?
        private set

    init {
        this.fragmentManager = fragmentManager

        val inflater = activity.layoutInflater

        // attachToRoot is true, so the inflated layout is added to containerView at once.
        val binding = BooklibraryuiMainLayoutBinding.inflate(inflater, containerView, true)
        this.binding = binding

        // At most one of bottomTabBar and topTabBar is non-null, and the unused bar's view is set
        // to GONE. For example, BOTTOM hides the top bar, and topTabBar becomes null.
        val bottomTabBar =
                if (tabBarType == TabBarType.BOTTOM) {
                    binding.booklibraryuiTopTabBar.visibility = View.GONE
                    binding.booklibraryuiBottomTabBar
                } else {
                    null
                }

        val topTabBar =
                if (tabBarType == TabBarType.TOP) {
                    binding.booklibraryuiBottomTabBar.visibility = View.GONE
                    binding.booklibraryuiTopTabBar
                } else {
                    null
                }

        // Tab bars are hidden when there is only one tab
        val singleTabController = tabs.size <= 1
        // With zero or one tab, the chosen bar is hidden. It is still passed to the controllers
        // below.
        if (singleTabController) {
            bottomTabBar?.visibility = View.GONE
            topTabBar?.visibility = View.GONE
        }

        // When the built-in controller is used, it gets the top bar (null in the bottom layout),
        // and only its Back clicks are forwarded to activity.onBackPressed.
        this.actionBarProvider =
                actionBarProvider
                        ?: ActionBarController(activity, topTabBar, configuration, singleTabController, bookLibraryController).apply {
                            this.onButtonClicked.filter {
                                it is ActionBarProvider.ButtonClick.Back
                            }.subscribeBy(
                                    onNext = {
                                        activity.onBackPressed()
                                    }
                            ).disposeIn(disposeBag)
                        }

        this.tabBarController = TabBarController(
                activity = activity,
                fragmentManager = this.fragmentManager,
                bottomTabBarView = bottomTabBar,
                topTabBarView = topTabBar,
                viewId = R.id.booklibraryui_content_view,
                tabs = tabs,
                initialTab = initialTab,
                badgeId = null,
                showLabels = activity.resources.getBoolean(R.bool.booklibraryui_bottom_tab_bar_show_labels)
        )
        // Created only when the resource flag is true, so miniplayerController may be null for the
        // whole lifetime.
        this.miniplayerController = if (activity.resources.getBoolean(R.bool.booklibraryui_miniplayer_enabled)) {
            MiniplayerController(binding.booklibraryuiMiniplayer)
        } else {
            null
        }

        // Registering before the first updateViews call means both the current state and later
        // changes are shown.
        contentState.addListener(contentUpdateListener)

        updateViews()
    }

    /**
     * The tab bar and action bar are told to destroy their views before their references are
     * dropped. The listener is removed through the contentState field before that field is
     * cleared.
     */
    public fun onDestroyView() {
        tabBarController?.onDestroyView()
        tabBarController = null
        actionBarProvider?.onDestroyView()
        actionBarProvider = null
        fragmentManager = null
        binding = null
        miniplayerController = null
        activity = null
        featuredHeaderViewUpdater = null
        contentState?.removeListener(contentUpdateListener)
        contentState = null
        disposeBag.dispose()
    }

    public fun handleBackPressed(): Boolean {
        // Returns false once onDestroyView has cleared fragmentManager.
        return fragmentManager?.let { TabFragment.handleBackPressed(it) } ?: false
    }

    public fun hasTab(tab: Tab): Boolean {
        return this.tabBarController?.hasTab(tab) ?: false
    }

    public fun updateViews() {
        // Returns without change after onDestroyView.
        val contentState = contentState ?: return

        // READY hides both loading views, WAITING shows only the spinner, and FAILED shows only
        // the failure view.
        when (contentState.state) {
            ContentState.State.READY -> {
                hideContentLoadingViews()
            }
            ContentState.State.WAITING -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.VISIBLE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
            }
            ContentState.State.FAILED -> {
                binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
                binding?.booklibraryuiContentLoadingFailed?.visibility = View.VISIBLE
            }
        }
    }

    private fun hideContentLoadingViews() {
        binding?.booklibraryuiWaitingForContentProgress?.visibility = View.GONE
        binding?.booklibraryuiContentLoadingFailed?.visibility = View.GONE
    }

    /**
     * Does nothing once activity has been cleared. For a BookLibraryEntry, nothing starts if
     * audiobookIntent returns null. For a PlaylistResponse, the playlist opens inside the
     * playlistStore callback, with false as the third argument. Any other value, including null,
     * only logs a warning.
     */
    public fun openAudioPlayerWithItemGuid(item: Item?) {
        val activity = activity ?: return

        if (item is BookLibraryEntry) {
            val intent = item.audiobookIntent(activity)
            if (intent != null) {
                activity.startActivity(intent)
            }
        } else if (item is PlaylistResponse) {
            Provider.playlistStore.get {
                it.value?.openPlaylist(activity, item.guid, false)
            }
        } else {
            Log.warn { "Item is null" }
        }
    }

    /**
     * Has no effect after onDestroyView, since tabBarController is then null.
     */
    public fun openTab(tab: Tab) {
        tabBarController?.switchToTab(tab)
    }

    /**
     * Resets every tab's navigation stack to its root screen.
     */
    public fun resetViewState() {
        tabBarController?.popAllTabsToRoot()
    }

    public fun verifyStateAfterActivityRestore() {
        tabBarController?.checkTabBarState()
    }

    /**
     * Is null after onDestroyView.
     */
    internal val currentTab: ITab?
        get() {
            return tabBarController?.currentTab
        }
}
