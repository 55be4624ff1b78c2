package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator

/**
 * Turns the updates of one feed into [ViewModel]s for [listener]: the last loaded feed right away
 * (or the loading state when there is none yet), then each update's feed, or the failure state
 * when an update brings no feed. While the first feed of a page the user sees ([isVisible]) loads,
 * the update counts in [remoteDataUpdateCoordinator]'s shared indicator. Callbacks come on the
 * provider's callback executor (the UI thread).
 */
class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProviderImpl,
    private val listener: Listener,
    isVisible: Boolean,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
) : NewsFeedProvider.NewsFeedUpdateListener {
    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    private var isDestroyed = false

    init {
        newsFeedProvider.addListener(this)
        val feed = newsFeedProvider.getLastSuccessfulUpdate()
        if (feed == null && isVisible) {
            remoteDataUpdateCoordinator.updateStarted(this)
        }
        listener.onViewModelUpdate(feed?.let { ViewModel.newLoadedViewModel(it) } ?: ViewModel.newLoadingViewModel())
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        if (isDestroyed) return
        remoteDataUpdateCoordinator.updateFinished(this)
        listener.onViewModelUpdate(feed?.let { ViewModel.newLoadedViewModel(it) } ?: ViewModel.newLoadingFailedViewModel())
    }

    /** Stops listening; no view model is delivered after this. */
    fun onDestroy() {
        isDestroyed = true
        newsFeedProvider.removeListener(this)
        remoteDataUpdateCoordinator.updateFinished(this)
    }
}
