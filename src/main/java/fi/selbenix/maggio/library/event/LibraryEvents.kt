/*
 * Helpers that write one-off analytics events through LibraryAnalytics; the first-launch event is
 * guarded by a flag in preferences.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

private const val KEY_FIRST_LAUNCH_REGISTERED = "LibraryAnalytics.firstLaunchRegistered"

fun registerFirstLaunchIfNeeded(preferences: SharedPreferences) {
    // The flag is stored after the write call, so every later call returns here. apply saves in
    // the background.
    if (preferences.getBoolean(KEY_FIRST_LAUNCH_REGISTERED, false)) return
    LibraryAnalytics.write(Event.create("First Launch"))
    preferences.edit().putBoolean(KEY_FIRST_LAUNCH_REGISTERED, true).apply()
}

fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    LibraryAnalytics.write(libraryEventWithArticleParameters(Event.create("Article: share sheet opened"), article))
}
