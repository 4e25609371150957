/*
 * Turns a link into an action. A JavaScript parser classifies the link, and each kind of result
 * goes to its own constructor callback; articles and editions are opened here instead. Synchronous
 * cases call completion right away. Articles and editions return early, because their opening
 * reports the outcome later.
 */
package fi.selbenix.maggio.library.util

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.launch

/** Opens what a universal link points at, through the activity's callbacks. */
class UniversalLinkOpener(
    parserJs: String,
    private val activity: AppCompatActivity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val goToTab: (String) -> Unit,
    private val openSection: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val showSignIn: (Map<String, String>) -> Unit,
    private val showRegister: (Map<String, String>) -> Unit,
    private val showPurchase: (Map<String, String>) -> Unit,
    private val openAsset: (String) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Holds its own JavaScript engine, which is released only by invalidate.
     */
    private val parser = UniversalLinkParser(parserJs)

    /** [completion] hears whether the link opened something (articles and editions later). */
    fun tryToOpenUniversalLink(link: String, navigationSource: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        // Tab and asset links also return SECTION_NAVIGATION, so callers cannot tell them from
        // section fronts by the returned action.
        val action = when (val result = parser.parse(link)) {
            UniversalLinkParserResult.None -> UniversalLinkAction.NOT_HANDLED
            is UniversalLinkParserResult.Article -> return openArticle(result.id, navigationSource, completion)
            is UniversalLinkParserResult.Edition -> {
                // The opener suspends, so it runs in the activity's lifecycle scope; if the
                // activity is destroyed first, completion is never called.
                activity.lifecycleScope.launch {
                    EditionsInteractiveOpener().openEditionById(result.id)
                    completion(true)
                }
                // Returns before the shared completion below, so the outcome is reported only
                // once.
                return UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionFrontUrl -> UniversalLinkAction.SECTION_NAVIGATION.also { openSection(result) }
            is UniversalLinkParserResult.Tab -> UniversalLinkAction.SECTION_NAVIGATION.also { goToTab(result.name) }
            is UniversalLinkParserResult.Asset -> UniversalLinkAction.SECTION_NAVIGATION.also { openAsset(result.filename) }
            is UniversalLinkParserResult.SignIn -> UniversalLinkAction.SIGN_IN.also { showSignIn(result.viewInformation) }
            is UniversalLinkParserResult.Register -> UniversalLinkAction.REGISTER_USER.also { showRegister(result.viewInformation) }
            is UniversalLinkParserResult.Purchase -> UniversalLinkAction.PURCHASE_FLOW.also { showPurchase(result.viewInformation) }
        }
        // Reached only by the synchronous cases; every action except NOT_HANDLED counts as opened.
        completion(action != UniversalLinkAction.NOT_HANDLED)
        return action
    }

    private fun openArticle(id: String, source: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        // The local article provider is tried first; the remote presenter is used alone only when
        // there is no provider.
        if (newsArticleProvider != null) {
            NewsArticleOpener(newsArticleProvider, userProfile, activity, remoteArticlePresenter)
                .openArticleId(id, null, source, true, false, completion)
        } else if (remoteArticlePresenter != null) {
            remoteArticlePresenter.presentArticleWithId(id, activity, source, false, userProfile, completion)
        } else {
            // With neither source, the link is reported as unopened, both to completion and in the
            // returned action.
            completion(false)
            return UniversalLinkAction.NOT_HANDLED
        }
        // ARTICLE_PRESENTED means that an opening was started; whether it succeeded reaches
        // completion.
        return UniversalLinkAction.ARTICLE_PRESENTED
    }

    /**
     * Closes the JavaScript engine held by the parser.
     */
    fun invalidate() = parser.invalidate()
}
