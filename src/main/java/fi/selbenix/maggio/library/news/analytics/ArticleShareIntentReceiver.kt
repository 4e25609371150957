/*
 * Writes an "Article: shared" analytics event with the chosen app's package name:
 * setCurrentArticle keeps the article being shared in a volatile static field, and the share
 * chooser's broadcast later reads it to add the article's parameters to the event.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/** The share chooser's callback: records which app the article was shared to. */
class ArticleShareIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Nothing is written when setCurrentArticle has not run before, or when the intent carries
        // no chosen component.
        val article = currentArticle ?: return
        @Suppress("DEPRECATION")
        val target = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) ?: return
        val event = Event.create("Article: shared").withAttribute("ShareTarget", target.packageName)
        LibraryAnalytics.write(libraryEventWithArticleParameters(event, article))
    }

    companion object {
        @Volatile
        private var currentArticle: NewsArticleFeedArticle? = null

        fun setCurrentArticle(article: NewsArticleFeedArticle) {
            currentArticle = article
        }
    }
}
