/*
 * Builds news feed providers and keeps them in a map keyed by the feed URL. Each provider gets a
 * shared download queue, an assets folder named after its URL and a downloader built on demand.
 * The three getNewsFeedProvider overloads all go through that map, first turning any merge
 * configuration into a merge caller. Temporal providers skip the map. purgeOldFeedFolders deletes
 * asset folders that belong to no active feed URL and to no local tab group.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Single

import java.io.File
import java.util.concurrent.Executor

public class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    public val mraidFileProvider: () -> MraidFile?,
    private val assetsBaseDir: String,
    public val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: Function1<String, String?>,
    private val mergeConfigProvider: Function1<String, NewsFeedMergeConfiguration?>,
    private val newsFeedConfigProvider: Function1<String, NewsFeedClientConfiguration?>,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    public val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    internal val entitlementsProvider: EntitlementsProvider?,
    internal val oAuth2LoginManager: OAuth2LoginManager?,
) {
    /**
     * The key is the URL string as passed in, not the download's URL. It is a plain HashMap with
     * no locking of its own.
     */
    private val newsFeedProviders = hashMapOf<String, NewsFeedProviderImpl>()
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    public fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProviderImpl {
        val mergeConfig = feedConfig.mergeConfig
        val mergeCaller = if (mergeConfig == null) null else mergeCallerFactory.make(mergeConfig)
        return getNewsFeedProvider(feedConfig.url, mergeCaller)
    }

    public fun getNewsFeedProvider(url: String, configuration: NewsFeedMergeConfiguration?): NewsFeedProviderImpl {
        val mergeCaller = if (configuration == null) null else mergeCallerFactory.make(configuration)
        return getNewsFeedProvider(url, mergeCaller)
    }

    /**
     * The merge caller is used only when this URL has no provider yet. On a map hit the argument
     * is ignored, so the first caller's merge setup stays.
     */
    public fun getNewsFeedProvider(url: String, mergeCaller: Single<MergeCaller>?): NewsFeedProviderImpl {
        val provider = newsFeedProviders[url]
        if (provider != null) {
            return provider
        }

        val newProvider = createNewsFeedProvider(url, null, mergeCaller)
        newsFeedProviders[url] = newProvider
        return newProvider
    }

    /**
     * Returns null when the tab has no feed URL. A tab without a merge configuration gets a
     * provider with a null merge caller.
     */
    public fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProviderImpl? {
        return feedUrlProvider(tabId)?.let { url ->
            getNewsFeedProvider(url = url, configuration = mergeConfigProvider(tabId))
        }
    }

    /**
     * Each call builds a new provider. When an id is given, it is passed to the cache and
     * downloader in place of the URL.
     */
    public fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProviderImpl {
        return createNewsFeedProvider(url, id, null)
    }

    private fun createNewsFeedProvider(
        url: String,
        id: String?,
        mergeCaller: Single<MergeCaller>?
    ): NewsFeedProviderImpl {
        // error throws IllegalStateException when the string does not parse as a URL.
        val downloadUrl = URLDownload.getUrlFromString(url) ?: error("Invalid URL.")
        // purgeOldFeedFolders derives folder names the same way to decide which folders to keep.
        val assetsDir = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(downloadUrl)
        val cacheFolder = File(assetsDir, "feed_cache").absolutePath
        val cache = NewsFeedCache(url, cacheFolder, fsExecutor, feedTransformer, id ?: url)
        // Settings are looked up by the download's URL string. A missing configuration gives
        // NoAuthorization here and false for both skip flags below.
        val authRefreshMode = newsFeedConfigProvider(download.url.toString())?.authRefreshMode
            ?: NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization

        // The downloader lambda runs later. Each run builds a new NewsFeedDownloader that shares
        // this provider's download and cache, and it passes its own argument on.
        return NewsFeedProviderImpl(
            activeFeedUrl = download.url.toString(),
            skipHiddenRefresh = newsFeedConfigProvider(download.url.toString())?.skipHiddenRefresh == true,
            skipBackgroundRefresh = newsFeedConfigProvider(download.url.toString())?.skipBackgroundRefresh == true,
            appWentToBackground = { appLifecycle.appInBackground },
            sectionFrontWasNotSeen = SectionFrontVisibilityCheck(download),
            newsFeedDownloaderListenerFactory = {
                NewsFeedDownloader(
                    downloadQueue,
                    download,
                    cache,
                    it,
                    mergeCaller,
                    mainThreadExecutor,
                    feedTransformer,
                    id ?: url,
                    backgroundExecutor,
                    fsExecutor,
                    AuthRefreshHandler(
                        authRefreshMode,
                        this
                    )
                )
            }
        )
    }

    /**
     * Returns at once, because the scan runs on the background executor. An empty array keeps only
     * the local tab group folders.
     */
    public fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        backgroundExecutor.execute {
            val activeFeedFiles = currentActiveFeedUrls.map { feedUrl ->
                File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!)
            }

            // listFiles returns null when the base directory is missing or unreadable, and then
            // nothing is deleted.
            File(assetsBaseDir).listFiles()?.forEach { file ->
                // Folders of local tab groups are kept even when their feed is not active
                val shouldKeep = localTabGroupIds?.any { file.name.startsWith(it) } == true
                if (!activeFeedFiles.contains(file) && !shouldKeep) {
                    Helpers.deleteDirectory(file)
                }
            }
        }
    }
}
