/*
 * Builds analytics events for news articles by attaching the article's raw values to an event
 * under a single "article" attribute. The first overload looks the article up by publisher id and
 * content hash, then hands it to the second overload, which does the attaching.
 * articleEventWithName fills in gesture, navigation, section and paymeter attributes before this
 * lookup, and onArticlesViewClosed sends the resulting event to LibraryAnalytics. Section data for
 * a tab is parsed separately from the tab's JSON analytics string.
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
import java.util.Locale

/**
 * Takes only the first networking instance that is emitted, fetches the feed article, unwraps its
 * article and delegates to the overload below, so any fetch error ends the chain with an error.
 */
public fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    publisherId: String,
    contentHash: String?,
): Single<Event> {
    return Provider.newsNetworking.observable.firstOrError()
        .flatMap { newsNetworking ->
            newsNetworking.articleFeedArticle(publisherId, contentHash)
        }
        .map { data ->
            data.article
        }
        .flatMap { newsArticleFeedArticle ->
            libraryEventWithArticleParameters(sourceEvent, newsArticleFeedArticle)
        }
}

public fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticleFeedArticle): Single<Event> {
    // The parameter map has exactly one entry, so the fold returns sourceEvent with one added
    // "article" attribute.
    val eventWithParameters: Event = analyticsParametersFromArticleFeedArticle(article).entries.fold(sourceEvent) { currentEvent, (k, v) ->
        currentEvent.withAttribute(k, v)
    }
    // The event is already built before this line, so the Single only emits that value.
    return Single.fromCallable { eventWithParameters }
}

public fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any>? {
    return article.rawValues
}

public fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any> {
    // A null rawValues becomes an empty map, so the "article" attribute is present even for an
    // article without raw data.
    return mapOf("article" to (article.rawValues ?: emptyMap<String, Any>()))
}

/**
 * Returns null when tabConfig is null or when parsing throws for any reason, because the exception
 * is caught and dropped.
 */
public fun analyticsSectionDataFromTabConfig(tabConfig: TabConfiguration?): HashMap<*, *>? {
    tabConfig?.let { tabConfiguration ->
        // Section data is optional; unparseable JSON yields null
        try {
            val mapper = ObjectMapper()
            return mapper.readValue(tabConfiguration.analyticsData, HashMap::class.java)
        } catch (ignore: Exception) {
        }
    }
    return null
}

public fun articleEventWithName(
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
    return libraryEventWithArticleParameters(
        Event.create(eventName)
            .withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", navigationSource.toString().lowercase(Locale.ROOT))
            .withAttribute("Section", section)
            .withAttribute(
                "PaymeterRemainingCount",
                paymeterRemainingCount,
            )
            .withAttribute(
                "PaymeterConsumedCount",
                paymeterConsumedCount,
            )
            .withAttribute(
                "FreeArticlesForPeriod",
                freeArticlesForPeriod,
            )
            .withAttribute(
                "PaymeterConsumed",
                paymeterConsumed,
            ),
        article.publisherId,
        article.contentHash,
    )
}

public fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    // The Single is passed to LibraryAnalytics.write unsubscribed, so the article lookup runs only
    // when that Single is subscribed.
    LibraryAnalytics.write(
        articleEventWithName(
            "Article: closed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumed,
        ),
    )
}
