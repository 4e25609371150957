/*
 * Holds the process-wide NewsFeedProviderFactory for code that reaches feed providers without
 * having one passed in. configure wraps feedUrlProvider so the factory gets a single URL string
 * per tab, and passes every other argument through unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

import java.net.URL

object NewsFeedProviderFactoryHolder {
    /**
     * Null until configure is called; until then the feeds updater finds no providers and the
     * updates observer emits empty lists.
     */
    var factory: NewsFeedProviderFactory? = null
        private set

    /**
     * A tab's feed URL is the first of the URLs that feedUrlProvider gives for it.
     */
    fun configure(
        downloadQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> MraidFile?,
        assetsBaseDir: String,
        feedTransformer: FeedTransformer?,
        feedUrlProvider: (String) -> List<URL>?,
        mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
        newsFeedConfigProvider: (String) -> NewsFeedClientConfiguration?,
        mergeCallerFactory: MergeCallerFactory,
        localTabGroupIds: List<String>?,
        impressionBeaconPoster: ImpressionBeaconPoster,
        appLifecycle: ApplicationLifecycle,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?
    ) {
        // Each call builds a new factory and replaces the previous one. A tab whose URL list is
        // null or empty gets a null URL.
        factory = NewsFeedProviderFactory(
            downloadQueue,
            mraidFileProvider,
            assetsBaseDir,
            feedTransformer,
            { tabId -> feedUrlProvider(tabId)?.firstOrNull()?.toString() },
            mergeConfigProvider,
            newsFeedConfigProvider,
            mergeCallerFactory,
            localTabGroupIds,
            impressionBeaconPoster,
            appLifecycle,
            entitlementsProvider,
            oAuth2LoginManager
        )
    }
}
