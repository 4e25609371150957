/*
 * Routes a launch or notification intent by its string extras. An article id wins: it is opened
 * through the push article provider when there is one, else through the remote presenter. Without
 * an id, the tab, section and asset extras are each acted on when present.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Opens what a notification's (or link's) extras name: "article_id", else "tab", "section_url"
 * or "asset" (an asset pack page).
 */
class IntentChecker(
    private val activity: Activity,
    private val articleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    @Suppress("UNUSED_PARAMETER") notificationsManager: NotificationsManager,
    private val goToTab: (String) -> Unit,
    private val openSection: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val openAsset: (String) -> Unit,
) {
    fun checkIntent(intent: Intent?) {
        // A null intent, or one without extras, does nothing.
        val extras = intent?.extras ?: return
        val articleId = extras.getString("article_id")
        val source = NavigationSource.UniversalLink
        when {
            // Both article paths mark the navigation as a universal link; with neither provider
            // nor presenter, the article id is dropped.
            articleId != null && articleProvider != null ->
                NewsArticleOpener(articleProvider, userProfile, activity, remoteArticlePresenter)
                    .openArticleId(articleId, null, source, true, true, null)
            articleId != null ->
                remoteArticlePresenter?.presentArticleWithId(articleId, activity, source, true, userProfile, null)
            else -> {
                // These extras are not exclusive: an intent carrying both tab and section_url
                // switches the tab and then opens the section.
                extras.getString("tab")?.let(goToTab)
                extras.getString("section_url")?.let { openSection(UniversalLinkParserResult.SectionFrontUrl(it)) }
                extras.getString("asset")?.let(openAsset)
            }
        }
    }
}
