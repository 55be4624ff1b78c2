package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry

/**
 * Keeps track of the articles/content the [NewsArticleFragment] shows.
 */
interface NewsArticleFragmentArticles {
    sealed class SwiperEntry {
        data class Article(
            val article: NewsArticleIdentification,
            val topSectionName: String,
        ) : SwiperEntry()

        data class SlotAd(val slotName: String) : SwiperEntry()
    }

    sealed class Event {
        object StateUpdated : Event()
        data class EntryRemoved(val index: Int) : Event()
        data class EntriesAdded(val indexes: IntRange) : Event()
    }

    /**
     * The state of the fragment as a list of article and ad entries.
     */
    val entries: List<SwiperEntry>

    fun tabIdForArticle(article: NewsArticle): String

    /**
     * Notify the state that the view has shown an entry.
     */
    fun didShowEntryAt(index: Int)

    /**
     * Remove an entry from the list by its index.
     */
    fun removeEntry(index: Int)
}

val SwiperEntry.article: SwiperEntry.Article?
    get() = when (this) {
        is SwiperEntry.Article -> this
        is SwiperEntry.SlotAd -> null
    }

/**
 * True exactly when the entry is a SlotAd.
 */
val SwiperEntry.isSlotAd: Boolean
    get() = slotAd != null

val SwiperEntry.slotAd: String?
    get() = when (this) {
        is SwiperEntry.Article -> null
        is SwiperEntry.SlotAd -> slotName
    }

/**
 * Fetches the feed article of this entry from the news networking.
 */
suspend fun SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle {
    // Throws if the provider yields no networking, and valueOrThrow throws if the fetch fails.
    val networking = Provider.asyncOptionalSingle { newsNetworking }.valueOrThrow().value!!
    return networking.articleFeedArticle(article.publisherId, article.contentHash)
        .map { it.article }
        .valueOrThrow()
}

/**
 * Slot ads yield null without any network fetch.
 */
suspend fun SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? =
    article?.articleFeedArticle()

/**
 * Returns the position among Article entries only, not the position in entries: for [A, B, ad, C],
 * matching B gives 1 and matching C gives 2.
 */
fun NewsArticleFragmentArticles.articleIndex(predicate: (NewsArticleIdentification) -> Boolean): Int? {
    // Starts at -1 so that the first Article counted gets index 0.
    var index = -1
    for (entry in entries) {
        when (entry) {
            is SwiperEntry.Article -> {
                index++
                if (predicate(entry.article)) {
                    return index
                }
            }
            // Slot ads take no article index.
            is SwiperEntry.SlotAd -> continue
        }
    }
    return null
}

fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? =
    articleIndex { it == articleId }

fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? =
    articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }
