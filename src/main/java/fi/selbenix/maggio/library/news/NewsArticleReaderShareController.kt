/*
 * Shares a news article through the system chooser. share fetches the full feed article by
 * publisher id and content hash, then hands it to shareWithArticleFeedArticle. That function
 * builds a plain-text send intent, records the article with the share receiver and opens the
 * chooser. The target the user picks is reported back to the receiver through a broadcast
 * PendingIntent.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    // Fetch failures are only logged, so the user sees no share sheet and no error.
    Provider.newsNetworking.last { newsNetworking ->
        newsNetworking.articleFeedArticle(articleId.publisherId, articleId.contentHash)
                .map { it.article }
                .subscribeBy(
                        onError = { Log.warn("Failed to fetch article for $articleId: $it") },
                        onSuccess = { shareWithArticleFeedArticle(it, context) }
                )
    }
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    // With no share link nothing is shown and no share-sheet event is recorded.
    if (article.shareLinkUrl.isNullOrEmpty()) {
        return
    }

    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
    }
    val title = article.title
    val url = article.shareLinkUrl
    val text = "$title\n\n$url"
    intent.putExtra(Intent.EXTRA_SUBJECT, title)
    intent.putExtra(Intent.EXTRA_TEXT, text)

    onShareSheetOpen(article)
    // This must run before the chooser opens so the receiver's callback can tell which article was
    // shared.
    ArticleShareIntentReceiver.setCurrentArticle(article)

    val receiverIntent = Intent(context, ArticleShareIntentReceiver::class.java)
    // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share.
    // FLAG_MUTABLE lets the system add the chosen component to the broadcast.
    val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )

    context.startActivity(Intent.createChooser(intent, null, pendingIntent.intentSender))
}
