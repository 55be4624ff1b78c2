/*
 * Builds analytics events for news articles from a name plus reader context (gesture, navigation
 * source, section and paywall meter counts), then enriches them with the article's raw feed values
 * fetched asynchronously. The lookup goes from publisher id and content hash through the news
 * networking provider to the feed article, whose raw values land under one "article" attribute.
 * The entry points return or write a Single, so LibraryAnalytics receives events whose lookup may
 * still be pending.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Single
import java.util.HashMap
import java.util.Locale

/**
 * Looks up the feed article for the publisher and content hash through the news networking
 * provider, then attaches its attributes to sourceEvent. When no article is found, sourceEvent
 * is passed on without them.
 */
internal fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    publisherId: String,
    contentHash: String?,
): Single<Event> =
    Provider.asyncOptionalSingle { newsNetworking }
        .flatMap { it.value?.articleFeedArticle(publisherId, contentHash) }
        .map { it.article }
        .flatMap { libraryEventWithArticleParameters(sourceEvent, it!!) }
        .onErrorReturnItem(sourceEvent)

/**
 * Folds each pair of the parameter map into the event, reassigning event so every step builds on
 * the previous result; the map currently holds only the "article" key.
 */
internal fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    article: NewsArticleFeedArticle,
): Single<Event> {
    var event = sourceEvent
    for ((key, value) in analyticsParametersFromArticleFeedArticle(article)) {
        event = event.withAttribute(key, value)
    }

    // The attributes are added eagerly, and the Single just returns the finished event so this
    // overload fits the lookup chain.
    return Single.fromCallable { event }
}

internal fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any>? = article.rawValues

/**
 * A null rawValues becomes an empty map, so the "article" attribute is always present.
 */
internal fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any> =
    mapOf("article" to article.rawValues.orEmpty())

/**
 * Jackson parses the configuration's analyticsData into an untyped HashMap; a null configuration
 * or any parse exception yields null instead of throwing.
 */
internal fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? =
    configuration?.run {
        val mapper = ObjectMapper()
        try {
            mapper.readValue(analyticsData, HashMap::class.java)
        } catch (e: Exception) {
            null
        }
    }

fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
): Single<Event> {
    val event = Event.create(eventName)
        .withAttribute("Gesture", gesture.value)
        .withAttribute("NavigationSource", navigationSource.stringRepresentation().lowercase(Locale.ROOT))
        .withAttribute("Section", section)
        .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
        .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
        .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
        .withAttribute("PaymeterConsumed", paymeterConsumed)

    // Only push-notification navigation adds its data, under "push_notification".
    if (navigationSource is NavigationSource.PushNotification) {
        event.setAttribute("push_notification", navigationSource.data)
    }

    // If the article lookup fails, the Single still emits this event without article attributes.
    return libraryEventWithArticleParameters(event, article.publisherId, article.contentHash)
}

fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    // LibraryAnalytics.write receives the Single itself, not a resolved Event.
    val event = articleEventWithName("Article: closed", article, navigationSource, gesture, section,
        paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumed)
    LibraryAnalytics.write(event)
}

/** The reader's meter strip's get-access button was tapped on [article]. */
fun onPaymeterGetAccessTapped(article: NewsArticle) {
    LibraryAnalytics.write(libraryEventWithArticleParameters(Event.create("Paymeter: Get access tapped"), article.publisherId, article.contentHash))
}
