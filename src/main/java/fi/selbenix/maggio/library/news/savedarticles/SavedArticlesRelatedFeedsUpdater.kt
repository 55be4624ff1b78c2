/*
 * Refreshes the news feeds of the user's tabs whose identifiers are in tabIds, which holds only
 * "saved" by default, once changes to the saved-article set settle. The subscription is made in
 * init and added to disposeBag, so it lives as long as that bag.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

/**
 * Listens for [SavedArticlesService] changes and updates appropriate feeds so
 * they reflect said changes.
 */
class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>,
    private val disposeBag: CompositeDisposable,
) {

    /**
     * Read again on each access, so it is null whenever Provider.async is null at that moment, and
     * then no feed is updated.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    init {
        // Three emissions 100 ms apart lead to a single updateFeeds call 500 ms after the last
        // one.
        savedArticlesObserver
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy {
                updateFeeds()
            }.disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // A null tab configuration list does nothing, and tabs without a news feed config are
        // skipped.
        userProfile.tabConfigurationsFilteredWithTabGroups?.filter { tabIds.contains(it.identifier) }?.forEach {
            val newsFeedConfig = it.newsFeedConfig
            if (newsFeedConfig != null) {
                val feedProvider = newsFeedProviderFactory?.let { factory ->
                    factory.getNewsFeedProvider(newsFeedConfig)
                }
                feedProvider?.update()
            }
        }
    }
}
