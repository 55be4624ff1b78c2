/*
 * Shows one local-news tab group, either as an editor for choosing local feed ids or as a news
 * list built from the chosen feeds. onCreate loads the user profile and tab group config, starts a
 * NewsArticleHttpServer and registers this fragment with a LocalNewsFeedInteractor, which reports
 * fetched feeds back through onUpdateContent. onCreateView needs the server from onCreate, builds
 * the editor presenter and calls updateViews, which picks editor or list from the stored ids.
 * showNews builds the NewsListController lazily and asks the interactor to update. The
 * editor-visible flag lives in the companion object, so every instance reads and writes the same
 * value.
 */
package fi.selbenix.maggio.library.localnews

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsListController
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalNewsContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import java.util.concurrent.Executors

class LocalNewsFragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {
    /**
     * Read from the arguments at the end of onCreate; it is used as a suffix of the feeds host and
     * as the key in CurrentTabListHolder.
     */
    private var tabGroupId: String? = null
    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null

    private var localNewsListViewController: NewsListController? = null

    private var rootView: View? = null
    private var uiConfiguration: UiConfiguration? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var httpServer: NewsArticleHttpServer? = null

    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = Provider.localNewsFeedIdListManager
    private var userProfile: UserProfile? = null

    private val tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.tabGroupConfigProvider

    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /** The feeds host of the local-news areas, a setting of the build. */
    private val localNewsFeedsHost: String by lazy { requireContext().getString(R.string.m_local_news_feeds_host) }

    private var interactor: LocalNewsFeedInteractor? = null

    private var localNewsContentDownloaderCoordinator: LocalNewsContentDownloaderCoordinator? = null

    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    private fun enableEditButton() {
        editButton?.isEnabled = true
        // With no accent colour configured the button is enabled but keeps its current text
        // colour, for example the light grey set by disableEditButton.
        uiConfiguration?.colorsConfiguration?.colorAccent
            ?.let { editButton?.setTextColor(it.colorForCurrentTheme(requireContext())) }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun showEditor() {
        localNewsFeedIdListManager.get {
            disableEditButton()
            isEditorVisible = true
            // A manager with no ids opens the editor on EMPTY_IDS_LIST instead of the normal
            // editor screen.
            val screen = if (it.ids.isEmpty()) Screen.EMPTY_IDS_LIST else Screen.EDITOR
            localNewsEditorPresenter?.openEditorAt(screen)
        }
    }

    private fun showNews() {
        enableEditButton()
        // The controller is built once per view; onDestroyView clears it, so a new view gets a new
        // controller.
        if (localNewsListViewController == null) {
            val activity = activity ?: return
            // Each missing piece returns from showNews entirely, so no controller is built and the
            // interactor update at the end is skipped too.
            val ids = localNewsFeedIdListManager.get()?.ids ?: return
            // Only the first tab configuration whose identifier is among the selected ids is used,
            // and its newsFeedConfig drives the whole list.
            val tabConfiguration = userProfile?.tabConfigurations?.firstOrNull { tabConfiguration: TabConfiguration ->
                ids.contains(
                    tabConfiguration.identifier
                )
            } ?: return
            val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return

            val rootView = rootView ?: return

            // The key is the host with the tab group id appended directly, with no separator; a
            // null tabGroupId appends the text "null".
            val imageLoaderFactory = NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(localNewsFeedsHost + tabGroupId) ?: return
            val impressionBeaconPoster = NewsFeedProviderFactoryHolder.factory?.impressionBeaconPoster ?: return
            val userProfile = userProfile ?: return

            val newsAccess = NewsAccess(
                arrayOf(),
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                NewsFeedAccessConfig(newsFeedConfig.freeFullArticleAccess, newsFeedConfig.accessEntitlementsList.orEmpty())
            )
            // The same host-plus-group key as the image loader, so the downloads and the images
            // share one location.
            localNewsContentDownloaderCoordinator = NewsFeedProviderFactoryHolder.factory?.getLocalNewsContentCoordinator(localNewsFeedsHost + tabGroupId, tabConfiguration)
            localNewsListViewController = NewsListController(
                rootView,
                activity,
                imageLoaderFactory,
                null,
                tabGroupId,
                newsFeedConfig,
                newsAccess,
                userProfile,
                tabGroupId,
                impressionBeaconPoster,
            ) {
                // Pull-to-refresh asks the interactor for new content only when a connection
                // exists; otherwise the refresh indicator is cancelled.
                runIfInternet(
                    context,
                    block = {
                        interactor?.update()
                    }
                ) {
                    localNewsListViewController?.cancelRefreshing()
                }
            }
        }
        interactor?.update()
    }

    private fun updateViews(forceRefresh: Boolean = false) {
        // Each call disposes the presenter's editor before showing either screen, so an editor
        // already open is replaced, not stacked.
        localNewsFeedIdListManager.get {
            removeEditor()
            // The shared flag wins over the id list: an open editor stays open even when ids
            // exist, and no ids always forces the editor.
            if (isEditorVisible)
                showEditor()
            else if (it.ids.isEmpty())
                showEditor()
            else
                showNews()
        }
        // This scroll runs after the get call returns, on whichever controller exists at that
        // moment.
        if (forceRefresh) {
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onClick(view: View) {
        showEditor()
    }

    override fun onCloseButtonClicked(forceRefresh: Boolean) {
        // The flag is cleared first so updateViews moves to the news list when ids are present.
        isEditorVisible = false
        updateViews(forceRefresh)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserProfile.newInstance(requireContext())?.let {
            userProfile = it
            uiConfiguration = it.uiConfiguration
        }
        // The interactor below is only created if this callback has set tabGroupConfig by the time
        // that line runs.
        tabGroupConfigProvider.get {
            tabGroupConfig = it.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }
        // Without a factory the server gets a provider that always returns null.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        // Each fragment creates its own single-thread scheduler for the server.
        val executorScheduler = Executors.newSingleThreadScheduledExecutor()
        val taskExecutor = ExecutorPool.cpuExecutor
        httpServer = NewsArticleHttpServer(null, mraidFileProvider, executorScheduler, taskExecutor, userProfile?.appConfig?.newsConfig)
        httpServer?.start()
        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it)
            interactor?.addListener(this)
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: MLocalNewsContainerBinding = MLocalNewsContainerBinding.inflate(inflater,container, false)
        this.container = binding.mLocalNewsContent
        this.editButton = binding.localNewsToolbar.mLocalNewsEditButton
        this.title = binding.localNewsToolbar.mLocalNewsTitle

        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        title?.text = tabGroupConfig?.name ?: ""

        editButton?.setOnClickListener(this)
        val tabGroupConfig = tabGroupConfig
        if (tabGroupConfig != null) {
            // The forced unwraps rely on onCreate having created the server and on the container
            // assigned above.
            localNewsEditorPresenter = LocalNewsEditorPresenter(tabGroupConfig, this.httpServer!!, this.container!!, Provider.static.assetPackHtmlProvider)
        } else {
            // Without a config no presenter exists, and the editor calls elsewhere become no-ops
            // through the null-safe calls.
            Log.error("Tab group config not set")
        }

        localNewsEditorPresenter?.setListener(this)
        rootView = binding.root

        updateViews()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The list controller holds this view: showNews builds it again for the next one.
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
    }

    override fun onDestroy() {
        // The controller is released here as well, then the server started in onCreate is stopped.
        super.onDestroy()
        localNewsListViewController?.onDestroyView()
        httpServer?.stop()
    }

    /**
     * Failed updates are dropped, so the list keeps whatever view model it already shows.
     */
    override fun onFailUpdatingContent(error: Exception) {
        // ignore
    }

    override fun onResume() {
        super.onResume()
        // Every resume requests fresh content when an interactor exists.
        interactor?.update()
    }

    /**
     * Called by the interactor with a fetched feed; UI work is posted to the main thread because
     * the calling thread is not fixed here.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        val tabGroupId = tabGroupId
        if (tabGroupId != null) {
            // With no ids available, an empty array is used and an empty tab list is stored for
            // this group.
            val tabIdentifiers = localNewsFeedIdListManager.get()?.ids ?: arrayOf<String>()
            val tabConfigurations = userProfile?.tabConfigurations?.filter { tabIdentifiers.contains(it.identifier) } ?: emptyList()
            val tabsConfiguration = CurrentTabListHolder.getTabsConfiguration()
            // Publishes the tabs behind the current local feed under this group id, replacing any
            // earlier entry.
            tabsConfiguration.put(tabGroupId, tabConfigurations.toTypedArray())
        }
        activity?.runOnUiThread {
            // Front images are downloaded before the loaded view model is set; a feed without
            // articles passes an empty array.
            localNewsContentDownloaderCoordinator?.frontImagesDownloadCoordinator?.downloadFrontImages(feed.articles ?: arrayOf(), true)
            localNewsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
        }
    }

    companion object {
        /**
         * Shared by all instances of this fragment, so editor state carries over to a newly
         * created fragment in the same process.
         */
        private var isEditorVisible = false

        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * @return an instance of local news fragment with args
         */
        fun create(tabGroupName: String): LocalNewsFragment {
            // The group name stored here is read back in onCreate as both the config lookup key
            // and tabGroupId.
            val fragment = LocalNewsFragment()

            val args = Bundle()
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)

            fragment.setArguments(args)

            return fragment
        }
    }


}
