package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

/**
 * What a news list screen shows: the spinner while the first feed loads, the failure text when it
 * could not be loaded, or the list of [newsFeed].
 */
data class ViewModel(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        fun newLoadingViewModel() = ViewModel(
            isProgressBarVisible = true,
            isLoadingFailedViewVisible = false,
            isGridViewVisible = false,
            newsFeed = null,
        )

        fun newLoadingFailedViewModel() = ViewModel(
            isProgressBarVisible = false,
            isLoadingFailedViewVisible = true,
            isGridViewVisible = false,
            newsFeed = null,
        )

        fun newLoadedViewModel(feed: NewsFeed) = ViewModel(
            isProgressBarVisible = false,
            isLoadingFailedViewVisible = false,
            isGridViewVisible = true,
            newsFeed = feed,
        )
    }
}
