/*
 * Turns the user's stored local-news ids into feed providers and merges their answers. update
 * picks out this group's ids, maps each through the profile's tab configurations to a provider,
 * then hooks a one-shot listener to each provider and starts it. All those listeners share one map
 * under its lock, and the answer that fills it runs combine on its own thread.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The combined feed of the local-news areas the user picked within [tabGroupConfig]: [update]
 * refreshes the feed of every picked area (in the user's order) and, once all have answered,
 * hands listeners one feed of all their articles (each article once), or a failure when none of
 * the feeds could be had.
 */
class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {

    interface LocalNewsFeedInteractorListener {
        fun onUpdateContent(feed: NewsFeed)
        fun onFailUpdatingContent(error: Exception)
    }

    private val listeners = CopyOnWriteArrayList<LocalNewsFeedInteractorListener>()

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        listeners.addIfAbsent(listener)
    }

    fun update() {
        val ids = Provider.static.localNewsFeedIdListManager.ids
        val groupTabs = tabGroupConfig.tabIdentifiers.orEmpty()
        val tabsById = Provider.static.userProfile.tabConfigurations.orEmpty().associateBy { it.identifier }
        val factory = NewsFeedProviderFactoryHolder.factory
        // Keeps the order of the stored id list, not the group's; an id with no tab, no feed
        // config or no factory is dropped.
        val providers = ids.filter { it in groupTabs }
            .mapNotNull { tabsById[it]?.newsFeedConfig }
            .mapNotNull { factory?.getNewsFeedProvider(it) }
        if (providers.isEmpty()) {
            notifyFailure(IllegalStateException("No local news feeds picked in ${tabGroupConfig.identifier}"))
            return
        }

        // Holds one entry per provider, null when that feed failed; the last answer turns it into
        // a list in provider order.
        val answered = HashMap<NewsFeedProviderImpl, NewsFeed?>()
        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Removed first, so a later update of the same provider does not report into
                    // this round.
                    provider.removeListener(this)
                    val complete = synchronized(answered) {
                        answered[provider] = feed
                        if (answered.size == providers.size) providers.map { answered[it] } else null
                    }
                    complete?.let { combine(it) }
                }
            })
            provider.update()
        }
    }

    private fun combine(feeds: List<NewsFeed?>) {
        // Fails only when every feed is null; loaded but empty feeds still give an empty combined
        // feed.
        if (feeds.all { it == null }) {
            notifyFailure(IllegalStateException("Local news feeds of ${tabGroupConfig.identifier} could not be loaded"))
            return
        }
        val seen = HashSet<String>()
        // The first copy of a uuid wins, so earlier areas win: [a,b] and [b,c] give [a,b,c].
        val articles = feeds.flatMap { it?.articles.orEmpty().toList() }
            .filter { seen.add(it.uuid().toString()) }
        val feed = NewsFeed(articles.toTypedArray<NewsArticle>(), null)
        listeners.forEach { it.onUpdateContent(feed) }
    }

    private fun notifyFailure(error: Exception) {
        listeners.forEach { it.onFailUpdatingContent(error) }
    }
}
