/*
 * Drives the app's startup and its later foreground and background work. Construction registers
 * the shared networking services in Provider and starts an app-config sync coroutine. Once a
 * config exists, initApplication wires ads, entitlements, login state, analytics, news feeds,
 * paywall and books in a fixed order. continueLaunch then waits for several prerequisites at once
 * before it finishes news and image setup and tells appLaunchListener the app is ready. Both
 * stages report failures to the listener and retry on a delay: 3 s for the config sync and 5 s for
 * the launch. After that, lifecycle callbacks end or resume analytics sessions and refresh remote
 * data whenever the app comes back to the foreground.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.model.PaywallConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.BuildConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import org.chromium.net.CronetEngine
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * The constructor starts the launch chain by itself, so the caller must set appLaunchListener
 * promptly if it wants the ready or failed callbacks. The shared services live in Provider slots
 * and holder objects, and many configure steps read values that earlier steps published there.
 */
class MaggioStandaloneApp(
    private val application: Application,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
) : ApplicationLifecycle.Callbacks {
    /**
     * Receives the outcome of launching. onAppInitializationFailed can fire many times, because
     * both the config sync and continueLaunch report an error and then retry. Its argument is
     * either a LaunchError code or the message of the exception that broke the launch.
     */
    interface AppLaunchListener {
        fun onAppReadyToLaunch()
        fun onAppInitializationFailed(error: String?)
    }

    /**
     * Set only when an entitlements provider exists. configureAppInfoProvider runs after this is
     * set in initApplication and passes the value on, null included.
     */
    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    var appLaunchListener: AppLaunchListener? = null
    internal var userToken: String? = null
    /**
     * Stays false until the first onAppToForeground. That first call only flips the flag, so the
     * foreground analytics event and the remote data refresh begin with the second foregrounding.
     */
    private var appLaunched = false
    /**
     * Assigned before initialize() finishes. A launch retry therefore reuses the same
     * EditionsStandalone instead of building another one. Foreground and post-launch refreshes
     * also call updateFeed on it.
     */
    private var editionsStandalone: EditionsStandalone? = null
    /**
     * The precacher that is currently running. configureNewsNetworking replaces it only when the
     * sorted list of feed URLs differs from the list this one was built with.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    /**
     * Holds the consent listener registered in configureAnalytics.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    /**
     * Stays null when appconfig has no reviewPromptConfig, and onAppLaunched then skips the launch
     * tracking.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    /**
     * This object is passed in as the Callbacks, so onAppToBackground and onAppToForeground below
     * are driven by it. The toast poster and the news feed provider factory share the same
     * instance.
     */
    internal val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(this)
    /**
     * Main-looper handler that reposts continueLaunch 5 seconds after a failed launch attempt.
     */
    private val assetPackDownloadRetryHandler = Handler(Looper.getMainLooper())
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    /**
     * One preference store is shared by the install identifier, the Firebase token listener, the
     * news feed updaters, consent, the review prompt, first-launch registration and news cache
     * vacuuming.
     */
    private val sharedPreferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(application)
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
    private val productDetailManagerProvider: PurchaseManagerProvider = PurchaseManagerProvider
    internal val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator =
        RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val networkStateProvider = NetworkStateProvider(application)
    /**
     * One-shot gate that continueLaunch zips with its other prerequisites.
     * appLaunchEntitlementsRefreshCompleted completes it in three cases: after the first
     * entitlements update, when no refresh was started, or when appconfig has no entitlements URL.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> = SingleSubject.create<Unit>()
    /**
     * Injected into ConfigSelectorHolder during init, before the config sync starts.
     */
    private val n3kConfigSelector: ConfigSelector = ConfigSelector.makeLive(userProfile)
    internal val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier
    internal val launchLogListener: MaggioLaunchLogListenerHolder = MaggioLaunchLogListenerHolder
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    private val assetPackDownloader = AssetPackDownloader()
    private val appdataNetworking: AppdataNetworking
    private val urlAsyncFactory: UrlAsyncFactory

    /**
     * Order matters here. appdataNetworking and urlAsyncFactory must exist before AppConfigUpdater
     * and Fetch are built from them, and startAppConfigSync comes last because it reads
     * Provider.appConfigUpdater, which is set above.
     */
    init {
        // When the resource flag forbids dark mode, the light theme is forced for the whole
        // process.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        AppInstallIdentifier.setProvider(AppInstallIdentifier(sharedPreferences))

        launchLogListener.onLogChanged("Initializing networking")
        appdataNetworking = AppdataNetworkingImpl(application)
        // Published to the Provider registry, so other components can get this same networking
        // instance.
        Provider.appdataNetworking.set(appdataNetworking)
        urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        Provider.urlAsyncFactory.set(urlAsyncFactory)
        // A separate download queue named "Native request queue", distinct from the event-logger
        // and news-feed queues created later.
        Provider.nativeRequestQueue.set(URLDownloadQueue("Native request queue", application))
        Provider.toastPoster.set(ForegroundToastPoster(application, applicationLifecycle))
        Provider.appConfigUpdater.set(
            AppConfigUpdater(
                application,
                application.packageName,
                userProfile,
                application.getString(R.string.m_distribution_service_endpoint),
                urlAsyncFactory,
                assetPackDownloader,
            ),
        )

        launchLogListener.onLogChanged("Initializing fetch")
        Provider.fetch.set(
            Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking),
        )
        // Each appconfig emission reruns onAppConfigUpdated, launch-time updates included. The
        // subscription is never disposed.
        userProfile.appConfigUpdated
            .subscribeBy(onNext = { onAppConfigUpdated() })
            .ignoreDisposable()
        NotificationRequestHandler.configure(appdataNetworking)

        // Tests the FLAG_DEBUGGABLE bit of the manifest flags. Either a debuggable build or an
        // alpha build enables remote debugging of WebView contents.
        val isDebuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        ConfigSelectorHolder.inject(n3kConfigSelector)
        // Starts the launch chain. The returned Job is not kept here.
        startAppConfigSync()
    }

    /**
     * Idempotent. Every later entitlements update also calls this, and the isCompleted check makes
     * those calls no-ops, so the launch step is logged once and onSuccess is never sent twice to
     * the subject.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Without an entitlements provider, accessLevelAnalytics stays null. In initApplication this
     * runs after configurePaywall, so a paywall configured in that launch is already in
     * Provider.paywall.
     */
    private fun configureAccessLevelAnalytics() {
        val entitlementsProvider: EntitlementsProvider =
            Provider.entitlementsProvider.get() ?: return
        accessLevelAnalytics = AccessLevelAnalytics(entitlementsProvider, Provider.paywall.value)
    }

    /**
     * Called from initApplication and on every appconfig update. The isSet guard means the manager
     * is created at most once, from the first config that carries a richie app id. getUserToken
     * and prepareEditions wait on Provider.adManager.single.
     */
    private fun configureAdManager() {
        if (Provider.adManager.isSet) {
            return
        }
        val appConfig = this.userProfile.appConfig
        if (appConfig == null || !appConfig.hasRichieAppId()) {
            return // No ads configuration in appconfig.json
        }
        // hasRichieAppId is checked above, but richieAppId is still nullable, so it is unwrapped
        // again here.
        val appId = appConfig.richieAppId ?: return
        val adManager = AdManager.create(
            this.application, appId, userProfile.storageLocation, appdataNetworking,
        )
        adManager.setUsesSlotAds()
        Provider.adManager.set(adManager)
    }

    /**
     * Runs once per process because of the isEventLoggingConfigured guard. The token gateway and
     * consent are passed as lambdas, so the loggers read the current Provider values each time
     * they use them.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
    ) {
        if (LibraryAnalytics.isEventLoggingConfigured) {
            return
        }
        val eventLoggers = LibraryEventLoggersCreator.createLoggers(
            application,
            appSetInfo,
            userProfile.httpAnalyticsConfiguration,
            URLDownloadQueue("Event logger queue", application),
            UserAgent.getUserAgent(application) ?: "unknown",
            { Provider.tokenGateway.get() },
            { Provider.privacyPolicyConsent.get() },
        )
        Provider.activityLoggersCreator.set(
            LibraryEventLoggersCreator.createActivityLoggersCreator(
                application,
                userProfile.httpAnalyticsConfiguration,
            ) { Provider.privacyPolicyConsent.get() },
        )
        val screenIdCoordinator = ScreenIdCoordinator()
        // The coordinator listens to screen changes and also goes to LibraryAnalytics, so events
        // can carry the current screen id.
        ScreenTrackerHolder.screenTracker.addListener(screenIdCoordinator)
        LibraryAnalytics.configure(
            eventLoggers, AnalyticsSessionIdCoordinator(), screenIdCoordinator,
        )
        // Sets the initial signed-in state. Later changes come from the listener registered in
        // configureLoginStateProvider.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())
        val privacyPolicyConsent =
            Provider.privacyPolicyConsent
                .get()
        // CCPAOptOut is true exactly when consent has no accepted keys. An empty acceptedKeys
        // gives true, and a single accepted key gives false. With no consent object at all, the
        // attribute is false.
        if (privacyPolicyConsent != null) {
            // Recomputes the same attribute on every consent change, so analytics follows opt-outs
            // made after launch.
            val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
                override fun onPrivacyPolicyConsentChanged(consentInterface: PrivacyPolicyConsentInterface) {
                    LibraryAnalytics.addExternalAttributes(
                        mapOf("CCPAOptOut" to consentInterface.acceptedKeys.isEmpty()),
                    )
                }
            }
            this.privacyPolicyConsentListener = privacyPolicyConsentListener
            privacyPolicyConsent.addListener(privacyPolicyConsentListener)
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to privacyPolicyConsent.acceptedKeys.isEmpty()),
            )
        } else {
            LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to false))
        }

        PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)
    }

    /**
     * Must run after configureAccessLevelAnalytics, whose result it copies. Code that reads
     * AppDebugInfoProviderHolder with ?. does nothing until this holder has been set.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
    ) {
        val appDebugInfoProvider = AppDebugInfoProvider(
            { this.application },
            UserAgent.getUserAgent(application) ?: "unknown",
            appSetInfo.identifier,
        )
        appDebugInfoProvider.setAccessLevelAnalytics(accessLevelAnalytics)
        appDebugInfoProvider.setSignedIn(loginStateProvider.isUserLoggedIn())
        AppDebugInfoProviderHolder.appDebugInfoProvider = appDebugInfoProvider
    }

    /**
     * Afterwards the controller slot always holds a value: either an empty Optional or the
     * controller. The isSet guard therefore makes repeated calls no-ops.
     */
    private fun configureBooks() {
        if (Provider.bookLibraryController.isSet) {
            return
        }

        // Only configure book library if books configuration is present
        val appConfig = this.userProfile.appConfig
        if (appConfig == null || !appConfig.hasBooksConfig) {
            // No books configuration in appconfig.json
            Provider.bookLibraryController.set(Optional<BookLibraryController>(null))
            return
        }
        val libraryResourceProvider: BooksResourceProvider?
        // Get library config from appconfig if it exists
        val currentAppConfig = this.userProfile.appConfig
        // Reads appConfig again and looks specifically for booksConfig. When it is absent, both
        // the library and store resource providers are null.
        val hasLibraryConfig: Boolean = currentAppConfig != null &&
                currentAppConfig.booksConfig != null

        if (hasLibraryConfig) {
            libraryResourceProvider = BooksResourceProvider(
                this.application,
                this.userProfile,
            )
        } else {
            libraryResourceProvider = null
        }

        // The ad manager is force-unwrapped, so this path assumes configureAdManager already
        // stored a manager earlier in initApplication.
        val controller = BookLibraryController(
            this.application,
            adProvider = Provider.adManager.get()!!,
            tokenProvider = BooksTokenProvider(
                Provider.entitlementsProvider.get(),
            ),
            libraryResourceProvider = libraryResourceProvider,
            storeResourceProvider = libraryResourceProvider,
            appdataNetworking = this.appdataNetworking,
            developerUrlHighestPriorityHandler = { false },
        )

        Provider.bookLibraryController.set(Optional(controller))
        // The controller is started only after it has been published in Provider.
        controller.start()
    }

    /**
     * Builds the entitlements provider and token gateway, publishes them, subscribes to their
     * streams, and then starts the first refresh. That refresh is what releases the launch gate in
     * waitForAppLaunchEntitlementsRefresh.
     */
    private fun configureEntitlementsProvider() {
        // Stores null in all three slots, so the slots count as set with nothing in them.
        fun setEmptyProviders() {
            Provider.entitlementsProvider.set(null)
            Provider.tokenGateway.set(null)
            Provider.purchaseInfoProvider.set(null)
        }

        if (Provider.entitlementsProvider.isSet) {
            return
        }

        val appConfig = this.userProfile.appConfig
        // Unlike the missing-URL case below, this branch does not complete the launch gate.
        if (appConfig == null) {
            setEmptyProviders()
            return
        }

        val entitlementUrl = appConfig.entitlementsUrl
        if (entitlementUrl == null) {
            setEmptyProviders()
            appLaunchEntitlementsRefreshCompleted()
            return
        }

        val productsGateway = UserProfilePurchasedProductsGateway
        productsGateway.configure(userProfile)

        // Evaluated on every refresh, so connectivity is checked when the network update is
        // attempted rather than once here.
        val allowNetworkUpdate = {
            appConfig.entitlementsUrl != null && networkStateProvider.isInternetConnectionAvailable
        }

        val defaultGson = GsonProvider.defaultGson
        val tokenGateway = DistFreeTokenGateway(userProfile)
        val entitlementsProvider = EntitlementsProvider(
            EntitlementsEndpoint.create(
                entitlementUrl,
                appConfig.entitlementsMethod,
            ),
            urlAsyncFactory,
            tokenGateway,
            productsGateway,
            defaultGson,
            EntitlementsAnalyticsDataStore(
                this.application,
                defaultGson,
            ),
            allowNetworkUpdate,
        )
        // Both success and failure only log a line and then complete the launch gate. A failed
        // entitlements refresh therefore does not block the launch.
        entitlementsProvider.entitlementsUpdate
            .subscribeBy(
                onNext = { update ->
                    when (update) {
                        is EntitlementsUpdate.Failure -> {
                            launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
                        }
                        is EntitlementsUpdate.Success -> {
                            launchLogListener.onLogChanged("Entitlements refreshed")
                        }
                    }
                    appLaunchEntitlementsRefreshCompleted()
                },
            )
            .ignoreDisposable()
        entitlementsProvider.analyticsDataObservable
            .subscribeBy(
                onNext = { entitlementAnalyticsData ->
                    LibraryAnalytics.addExternalAttributes(entitlementAnalyticsData)
                },
            )
            .ignoreDisposable()
        // An unauthorized entitlements response logs the user out.
        entitlementsProvider.unauthorizedResponseObservable
            .subscribeBy(
                onNext = {
                    Log.error("Entitlements request was unauthorized")
                    LogOutInteractor().logOut(true)
                },
            )
            .ignoreDisposable()
        Provider.entitlementsProvider.set(entitlementsProvider)
        Provider.tokenGateway.set(tokenGateway)

        // A purchase info provider is published only when the paywall configuration lists
        // iapProducts. Otherwise the slot is set to null.
        val iapProducts = appConfig.paywallConfiguration?.iapProducts
        if (appConfig.paywallConfiguration == null || iapProducts == null) {
            Provider.purchaseInfoProvider.set(null)
        } else {
            Provider.purchaseInfoProvider.set(
                PurchaseInfoProviderImpl(
                    productsGateway,
                    iapProducts,
                ),
            )
        }

        // When this returns false, no update is awaited and the gate is completed here. Otherwise
        // the first entitlementsUpdate emission completes it.
        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            appLaunchEntitlementsRefreshCompleted()
        }
    }

    /**
     * Only the library tint color is applied. It is resolved for the theme that is current when
     * this runs.
     */
    private fun configureGlobalUISettings() {
        val appConfig = this.userProfile.appConfig
        if (appConfig == null || appConfig.colorsConfiguration == null ||
            appConfig.colorsConfiguration.libraryTintColor == null
        ) {
            return  // No global UI settings in appconfig.json
        }
        CommonIntentLauncher.configureCommonIntentLauncher(
            appConfig.colorsConfiguration.libraryTintColor.colorForCurrentTheme(this.application),
        )
    }

    /**
     * Builds the login state from OAuth2 when a manager exists, and otherwise from the
     * entitlements JWT. It publishes the result and returns it for the analytics and debug-info
     * setup that follows.
     */
    private fun configureLoginStateProvider(manager: OAuth2LoginManager?): LoginStateProvider {
        val localLoginStateProvider: LoginStateProvider

        if (manager != null) {
            // Has no buffer. emit suspends inside the Scopes.main coroutine until collectors take
            // each new access token.
            val loginStateChangeSharedFlow = MutableSharedFlow<String?>()

            // Forward credential changes to the login state flow
            manager.credentialsDidChangeFlow
                .onEach { loginStateChangeSharedFlow.emit(manager.currentAccessToken) }
                .launchIn(Scopes.main)

            // The arguments are the initial token, the change stream, a refresh action and a
            // user-name lookup, all backed by the OAuth2 manager.
            localLoginStateProvider = LoginStateProvider(
                manager.currentAccessToken,
                loginStateChangeSharedFlow.asSharedFlow(),
                { manager.refreshAccessToken() },
                { manager.getUserName() },
            )
        } else {
            // Without OAuth2 the login state follows the entitlements JWT; tryEmit needs the buffer
            // slot, which keeps the latest JWT until the collector takes it.
            val loginStateChangeSharedFlow = MutableSharedFlow<String?>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

            val entitlementsProviderOptional =
                Provider.entitlementsProvider
            // Once the slot is set, the chain switches to that provider's JWT stream. If the slot
            // holds no provider, the flatMap throws and the chain ends with that exception, so no
            // JWT changes arrive.
            entitlementsProviderOptional.single
                .toObservable()
                .flatMap { ep -> ep.value?.jwtObservable ?: throw Exception("no provider available") }
                .subscribeBy(
                    onNext = { jwt ->
                        loginStateChangeSharedFlow.tryEmit(jwt.value)
                    },
                )
                .ignoreDisposable()
            // The initial value is the provider's current JWT, or null when there is none. The
            // refresh lambda only rereads the JWT and does not request a new one.
            localLoginStateProvider = LoginStateProvider(
                entitlementsProviderOptional.get()?.jwt,
                loginStateChangeSharedFlow.asSharedFlow(),
                { entitlementsProviderOptional.get()?.jwt },
                { this.userProfile.userName },
            )
        }

        // Keeps the analytics signed-in flag and the debug info in step with every login state
        // change.
        localLoginStateProvider.addLoginStateListener { isUserLoggedIn ->
            LibraryAnalytics.setSignedIn(isUserLoggedIn)
            AppDebugInfoProviderHolder.appDebugInfoProvider?.setSignedIn(isUserLoggedIn)
        }
        Provider.loginStateProvider.set(localLoginStateProvider)
        return localLoginStateProvider
    }

    /**
     * Does nothing without a token gateway, which configureEntitlementsProvider leaves null when
     * appconfig has no entitlements URL.
     */
    private fun configureMraidContextInjection() {
        // Configure the MRAID context with news article analytics data
        val tokenGateway: TokenGateway? = Provider.tokenGateway.get()
        if (tokenGateway == null) {
            return
        }
        // The same aggregator is stored as the configured instance and also published as the
        // analytics context provider.
        NewsArticleAnalyticsDataAggregator.configuredInstance =
            NewsArticleAnalyticsDataAggregator(tokenGateway).also { Provider.analyticsContextProvider.set(it) }
    }

    /**
     * Reuses an engine stored by an earlier call, so a launch retry gets Single.just. Otherwise
     * the engine is built on the CPU executor. 1000L * 1024 * 1024 gives a 1,048,576,000-byte disk
     * cache in "news-cache".
     */
    private fun configureNewsCronetEngine(): Single<CronetEngine> {
        val engine: CronetEngine? = Provider.newsCronetInstance.value
        if (engine != null) {
            return Single.just(engine)
        }

        return Single.create<CronetEngine> { emitter ->
            backgroundExecutor.execute {
                val cronetEngine = CronetFactory.create(
                    application,
                    false,
                    CronetFactory.CacheConfig(File(application.cacheDir, "news-cache"), 1000L * 1024 * 1024),
                )
                // Stored before emitting, so later calls take the cached branch above.
                Provider.newsCronetInstance.update(cronetEngine)
                emitter.onSuccess(cronetEngine)
            }
        }
    }

    /**
     * Builds the news feed download queue with a 100 MiB (104,857,600-byte) cache in "news-feeds"
     * and passes the current asset pack's MRAID file lookup.
     */
    private fun configureNewsFeedProviderHolder(savedArticlesService: SavedArticlesService?) {
        configureNewsFeedProviderHolder(
            URLDownloadQueue(
                "news_feeds",
                this.application,
                cacheConfig = CronetFactory.CacheConfig(File(application.cacheDir, "news-feeds"), 100L * 1024 * 1024),
            ),
            mraidFileProvider(),
            savedArticlesService,
        )
    }

    private fun configureNewsFeedProviderHolder(
        queue: URLDownloadQueue,
        mraidFileProvider: () -> File?,
        savedArticles: SavedArticlesService?,
    ) {
        // Remove the old news storage folder
        Helpers.deleteDirectory(File(this.application.filesDir, "maggionews"))

        val tabConfigurations = this.userProfile.tabConfigurations

        // A transformer is created only for a non-blank JS function. Otherwise it stays null.
        var feedTransformer: FeedTransformer? = null
        val jsFunction: String? = this.userProfile.appConfig?.newsConfig?.feedFilterFunctionJs
        if (!jsFunction.isNullOrBlank()) {
            feedTransformer = FeedTransformer(jsFunction)
        }
        // Returns the feed URL of every tab whose client id matches and that has a news feed
        // config. Example: tabs A(client "x", url u1), B(client "x", no feed) and C(client "y",
        // url u2) give [u1] for "x". With no tab configurations it returns null, and with no
        // matches an empty list.
        val feedUrlProvider = { clientID: String? ->
            var feedURLs: MutableList<URL>? = null
            if (tabConfigurations != null) {
                feedURLs = ArrayList()
                for (tabConfiguration in tabConfigurations) {
                    val newsFeedConfig = tabConfiguration.newsFeedConfig
                    if (tabConfiguration.clientId == clientID && newsFeedConfig != null) {
                        feedURLs.add(URL(newsFeedConfig.url))
                    }
                }
            }
            feedURLs
        }
        // Only the first tab whose client id matches is used.
        val mergeConfigProvider = { clientID: String? ->
            tabConfigurations?.firstOrNull { tabConfiguration -> tabConfiguration.clientId == clientID }
                ?.mergeConfig
        }
        // This lookup compares the tab's feed URL string, not its client id, with the argument.
        val newsFeedConfigProvider = { clientID: String? ->
            tabConfigurations?.firstOrNull { tabConfiguration -> tabConfiguration.newsFeedConfig?.url == clientID }
                ?.newsFeedConfig
        }
        // Collects the names of EDITABLE_FEED tab groups and skips unnamed ones. It is null when
        // appconfig has no tab groups.
        var editableFeeds: ArrayList<String>? = null
        val tabGroups = userProfile.appConfig?.tabGroups
        if (tabGroups != null) {
            editableFeeds = ArrayList()
            for (tabGroupConfig in tabGroups) {
                if (tabGroupConfig.type == TabGroupConfig.Type.EDITABLE_FEED) {
                    val name = tabGroupConfig.name
                    if (name != null) {
                        editableFeeds.add(name)
                    }
                }
            }
        }

        val impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(queue)
        // downloadAssetPack is called here as well. Its Single is mapped to MergeAssetAccess for
        // the merge callers.
        val mergeCallerFactory =
            MergeCallerFactory(
                downloadAssetPack()
                    .map(MergeAssetAccess.Companion::fromAssetPack),
                Schedulers.computation(),
                URLSingleFactory.make(queue),
            )

        // Reads the entitlements provider and the OAuth2 manager at this moment. initApplication
        // therefore runs configureEntitlementsProvider and setupOauth2Login before this.
        NewsFeedProviderFactoryHolder.configure(
            queue,
            mraidFileProvider,
            maggioNewsDir(),
            feedTransformer,
            feedUrlProvider,
            mergeConfigProvider,
            newsFeedConfigProvider,
            mergeCallerFactory,
            editableFeeds,
            impressionBeaconPoster,
            applicationLifecycle,
            Provider.entitlementsProvider.get(),
            Provider.oauth2LoginManager.get(),
        )
        val savedArticlesProvider: SavedArticles
        // Wraps the service's article stream and its toggle. Without a saved-articles service, an
        // empty SavedArticles is used.
        if (savedArticles != null) {
            savedArticlesProvider = SavedArticles(
                savedArticles.articles,
                { articleId -> savedArticles.toggleArticle(articleId) },
            )
        } else {
            savedArticlesProvider = SavedArticles()
        }

        // The 24-hour setting is read once here, so a later change to the system setting has no
        // effect until this runs again.
        val dateFormatter = NewsArticleDateFormatter(
            DateFormatter(
                DateFormat.is24HourFormat(
                    application.applicationContext,
                ),
            ),
        )
        val driverFactory = DriverFactory(
            dateFormatter,
            NormalClock(),
            TypefaceMetrics(),
            savedArticlesProvider,
        )
        // The factory lambda returns the same driverFactory on every call.
        FeedStylingControllerHolder.setFactory { driverFactory }
    }

    /**
     * Runs on each successful continueLaunch. getOrSet creates the news cache only the first time,
     * and the cache is null when no database file is available.
     */
    private fun configureNewsNetworking(cronetEngine: CronetEngine) {
        val newsCache: NewsCache? = Provider.newsCache.getOrSet { createNewsCache() }
        val remoteArticlesDownloadBaseURL: URL? = this.userProfile.appConfig
            ?.newsConfig
            ?.remoteArticlesConfig
            ?.remoteArticlesDownloadBaseUrl
        // Without a remote articles base URL, the settings cache is set to empty and
        // Provider.newsNetworking is left unchanged.
        if (remoteArticlesDownloadBaseURL == null) {
            Provider.settingsNewsCache.update(Optional<SettingsNewsCache>(null))
            return
        }
        val remoteArticlesFeedTransformer = this.userProfile.appConfig
            ?.newsConfig
            ?.feedFilterFunctionJs
            ?.let { feedMapFunctionRemoteArticles -> FeedTransformer(feedMapFunctionRemoteArticles) }

        // Depends on configureNewsFeedProviderHolder having run during initApplication.
        val providerFactory = NewsFeedProviderFactoryHolder.factory
        if (providerFactory == null) {
            Provider.settingsNewsCache.update(Optional<SettingsNewsCache>(null))
            return
        }

        // Computed once and captured by the lambda passed below.
        val maxScreenSize = maxScreenSizeForNewsCache(application)
        val networking =
            NewsNetworking(
                NewsNetworking.CronetConnectionProvider(cronetEngine),
                remoteArticlesFeedTransformer,
                remoteArticlesDownloadBaseURL,
                newsCache,
                { maxScreenSize },
            )

        if (newsCache != null) {
            val newsFeedUrls: () -> List<URL> = newsFeedUrls@{
                val config = userProfile.appConfig
                if (config == null) {
                    return@newsFeedUrls emptyList()
                }
                val tabConfigs = config.tabConfigurations
                if (tabConfigs == null) {
                    return@newsFeedUrls emptyList()
                }
                val newsFeedUrls = ArrayList<URL>()
                var i = 0
                val limit = tabConfigs.size
                while (i < limit) {
                    val feedConfig = tabConfigs[i].newsFeedConfig
                    if (feedConfig == null) {
                        i += 1
                        continue
                    }
                    newsFeedUrls.add(URL(feedConfig.url))
                    i += 1
                }
                newsFeedUrls.sortedBy { url -> url.toString() }
            }

            // Tear down previous starter as newsFeedUrls might have changed since last call
            if (newsFeedUrls() != newsOfflinePrecacher?.newsFeedUrls) {
                // Reached on the first call as well, because with no precacher the left side of
                // the comparison is null and never equals the list. The old precacher is stopped
                // before its replacement starts.
                newsOfflinePrecacher?.stop()
                val precacher =
                    NewsOfflinePrecacher(
                        application,
                        newsCache,
                        newsFeedUrls(),
                        networking,
                        NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        { Log.debug("News offline precaching finished") },
                    )
                precacher.start()
                newsOfflinePrecacher = precacher
            }

            // Pairs the cache with a manual precacher. The manual precacher gets both the URL list
            // lambda and a provider lookup by URL.
            Provider.settingsNewsCache.update(
                Optional(
                    SettingsNewsCache(
                        newsCache,
                        ManualNewsOfflinePrecacher(
                            application,
                            newsCache,
                            networking,
                            newsFeedProvider@{ newsFeedUrl: URL ->
                                val config = userProfile.appConfig ?: return@newsFeedProvider null
                                val tabConfigs = config.tabConfigurations ?: return@newsFeedProvider null
                                val clientConfig = tabConfigs
                                    .firstOrNull { configuration ->
                                        configuration.newsFeedConfig?.url?.let { url -> URL(url) } == newsFeedUrl
                                    }
                                    ?.newsFeedConfig
                                    ?: return@newsFeedProvider null
                                providerFactory.getNewsFeedProvider(clientConfig)
                            },
                            newsFeedUrls,
                        ),
                    ),
                ),
            )
        } else {
            Provider.settingsNewsCache.update(Optional<SettingsNewsCache>(null))
        }

        // Stored even when newsCache is null. In that case the settings cache was set to empty
        // above.
        Provider.newsNetworking.update(networking)
    }

    /**
     * Creates or updates the default notification channel with a localized name. Two other channel
     * ids are deleted.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            this.application,
            this.application.getString(R.string.default_notification_channel_id),
            LocaleContextHolder.localeContext
                .getString(R.string.ui_default_notification_channel_name),
            false,
        )

        NotificationUtils.deleteNotificationChannel(
            this.application,
            this.application.getString(R.string.downloads_notification_channel_id),
        )
        NotificationUtils.deleteNotificationChannel(
            application,
            application.getString(R.string.old_default_notification_channel_id),
        )
    }

    /**
     * Publishes a paywall only when both a paywall configuration and an entitlements provider
     * exist. The meter config may be null, and the clock is wall-clock milliseconds.
     */
    private fun configurePaywall() {
        val appConfig = userProfile.appConfig
        val paywallConfiguration: PaywallConfiguration =
            appConfig?.paywallConfiguration ?: return
        val newsPaywallMeterConfig: NewsPaywallMeterConfig? =
            paywallConfiguration.newsPaywallMeterConfig

        val provider: EntitlementsProvider = Provider.entitlementsProvider.get() ?: return
        val paywall: NewsPaywall =
            NewsPaywall.create(
                application,
                newsPaywallMeterConfig,
                { System.currentTimeMillis() },
                provider,
            )
        Provider.paywall.update(paywall)
        val subscriptionProducts =
            paywallConfiguration.iapProducts?.subscriptionProducts
        // Maps subscription products to their identifiers, so two products give a list of two ids.
        // The purchase manager is configured only when the list is non-empty.
        val productIds: ArrayList<String>? = if (subscriptionProducts == null) {
            null
        } else {
            ArrayList<String>(subscriptionProducts.size).also {
                for (product in subscriptionProducts) {
                    it.add(product.identifier)
                }
            }
        }
        if (productIds != null && !productIds.isEmpty()) {
            productDetailManagerProvider.configure(subscriptionProductIds = productIds.toTypedArray())
        }
    }

    /**
     * Requires the asset pack. continueLaunch calls this only after its asset pack Single has
     * succeeded.
     */
    private fun configurePaywallHtmlProvider() {
        val assetPack: AssetPack? = AssetPackHolder.assetPack
        if (assetPack == null) {
            return
        }
        AssetPackHtmlProvider.configure(assetPack, mraidFileProvider())
    }

    private fun configurePicasso(cronetEngine: CronetEngine) {
        PicassoHolder.configure(this.application, cronetEngine)
    }

    /**
     * Runs at init and again on every appconfig update, each time storing a consent object built
     * from the current config.
     */
    private fun configurePrivacyPolicyConsent() {
        Provider.privacyPolicyConsent.set(
            createPrivacyPolicyConsent(
                this.userProfile.appConfig?.privacyPolicyConfiguration,
                this.userProfile.appConfig?.externalCmpConfig,
                this.application,
                this.sharedPreferences,
            ),
        )
    }

    /**
     * Without an appconfig, only the local feed id list manager is published, and the missing tab
     * group provider is logged.
     */
    private fun configureProvider() {
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(this.sharedPreferences))
        val appConfig: AppConfig? = this.userProfile.appConfig
        if (appConfig != null) {
            Provider.tabGroupConfigProvider.set(appConfig)
        } else {
            Log.error("TabGroupConfigProvider couldn't be initialized because appconfig is missing")
        }
    }

    /**
     * The manager is kept both in the field used by onAppLaunched and in
     * ReviewPromptManager.configuredInstance.
     */
    private fun configureReviewPromptManager() {
        val reviewPromptConfig = userProfile.appConfig?.reviewPromptConfig
        if (reviewPromptConfig != null) {
            val manager = ReviewPromptManager(
                reviewPromptConfig,
                sharedPreferences,
            )
            reviewPromptManager = manager
            ReviewPromptManager.configuredInstance = manager
        }
    }

    /**
     * Nothing is created without a saved-articles service. The updater watches that service's
     * article stream.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService == null) {
            return
        }
        savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
            this.userProfile,
            savedArticlesObserver = savedArticlesService.articles,
        )
    }

    /**
     * Needs both a bookshelf list config and a "saved-articles" list id. Otherwise the slot is set
     * to an empty Optional and null is returned.
     */
    private fun configureSavedArticlesService(): SavedArticlesService? {
        val appConfig: AppConfig? = this.userProfile.appConfig
        val bookshelfListConfig: BookshelfListConfig? = appConfig?.bookshelfListConfig
        if (appConfig == null || bookshelfListConfig == null) {
            Provider.savedArticlesService.set(Optional<SavedArticlesService>(null))
            return null
        }
        val serviceId = bookshelfListConfig.listIds["saved-articles"]
        if (serviceId == null) {
            Provider.savedArticlesService.set(Optional<SavedArticlesService>(null))
            return null
        }
        val json: Json = JsonSerialization.default
        val entitlementsProvider: EntitlementsProvider? = Provider.entitlementsProvider.get()
        // Each JWT emission calls updateSavedArticles, so the saved list is fetched again for the
        // current login.
        entitlementsProvider?.jwtObservable
            ?.subscribeBy(
                onNext = { updateSavedArticles() },
            )
            ?.ignoreDisposable()

        // The JWT lambda is read per request, so calls made later use the latest token.
        val listAPI = ListAPI(
            bookshelfListConfig.baseUrl,
            json,
            { entitlementsProvider?.jwt },
        )
        val listAPIParser = ListAPIParser(json)
        val listAPINetworking: ListAPINetworking = ListAPINetworking(
            listAPI,
            URLSingleFactory.make(this.appdataNetworking),
            listAPIParser,
        )

        val listService: ListAPIService = ListAPIService(
            serviceId,
            10,
            listAPINetworking,
            listAPIParser,
            ListAPICache(File(application.cacheDir, "saved-articles-cache")),
        )
        // Published before being returned. The caller passes it to the news feed and related-feed
        // setup.
        val service: SavedArticlesService = SavedArticlesService(listService)

        Provider.savedArticlesService.set(Optional(service))
        return service
    }

    /**
     * Depends on configureAppInfoProvider having stored the debug info provider earlier in
     * initApplication. Without it this returns early.
     */
    private fun configureWebViewCustomWebUserAgent() {
        val appDebugInfoProvider = AppDebugInfoProviderHolder.appDebugInfoProvider ?: return
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            application,
            BuildConfig.VERSION_CODE.toString(),
            appDebugInfoProvider.appName,
            appDebugInfoProvider.versionNumber,
        )
    }

    /**
     * Waits for six prerequisites at once. Any single error fails the whole attempt, which is
     * reported and retried 5 s later. On a retry the cached Cronet engine and the reused Editions
     * instance make those steps quicker, while the asset pack download and the user token are
     * requested again.
     */
    internal fun continueLaunch() {
        launchLogListener.onLogChanged("Continue launching")
        Singles.zipToTuple(
            firebaseTokenUpdateListener.ensureFirebaseId(),
            downloadAssetPack(),
            getUserToken(),
            waitForAppLaunchEntitlementsRefresh,
            prepareEditions(),
            configureNewsCronetEngine(),
        )
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = {
                    Log.error("Could not get everything required for launch, retrying")

                    appLaunchListener?.onAppInitializationFailed(
                        it.message ?: LaunchError.UNKNOWN.code,
                    )
                    assetPackDownloadRetryHandler.postDelayed(5000L) {
                        // Each retry re-runs the whole zip from the start.
                        continueLaunch()
                    }
                },
                onSuccess = {
                    val token = it.component3()
                    val cronetEngine = it.component6()
                    setUserTokenInAnalytics(token)
                    configurePaywallHtmlProvider()
                    configurePicasso(cronetEngine)
                    configureNewsNetworking(cronetEngine)
                    setupBookmarks()

                    launchLogListener.onLogChanged("App ready to launch")
                    launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
                    appLaunchListener?.onAppReadyToLaunch()
                    analyticsStartSession()

                    onAppLaunched()
                    refreshContentAfterLaunch()
                    registerLaunchEvent()
                },
            )
    }

    /**
     * Returns null when DataStorage provides no database file. Otherwise it creates the database
     * schema before returning the cache.
     */
    private fun createNewsCache(): NewsCache? {
        val cacheDatabaseFile =
            DataStorage.newsCacheFile(this.application, this.userProfile.storageLocation)
        if (cacheDatabaseFile == null) {
            return null
        }
        val newsCache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(cacheDatabaseFile)))
        newsCache.create()
        return newsCache
    }

    /**
     * Maps the downloader's boolean result. false throws an exception whose message is
     * LaunchError.ASSET_PACK's code, and continueLaunch passes that on to
     * onAppInitializationFailed. true with an empty AssetPackHolder throws a separate message.
     */
    private fun downloadAssetPack(): Single<AssetPack> {
        launchLogListener.onLogChanged("Downloading asset pack")
        return this.assetPackDownloader
            .downloadAssetPack(
                this.application,
                this.userProfile.appConfig?.assetPackManifestUrl,
            )
            .map { gotAssetPack ->
                if (!gotAssetPack) {
                    launchLogListener.onLogChanged("Downloading asset pack, failed!")
                    Log.error("could not get asset pack")
                    throw Exception(LaunchError.ASSET_PACK.code)
                }
                launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
                launchLogListener.onLogChanged("Downloading asset pack, done!")
                return@map AssetPackHolder.assetPack
                    ?: throw Exception("Asset pack fetch succeeded but no asset pack found")
            }
    }

    /**
     * Does not complete until Provider.adManager has a value, and then asks the ad manager for the
     * user token.
     */
    private fun getUserToken(): Single<String> {
        launchLogListener.onLogChanged("Getting user token")
        return Provider.adManager
            .single
            .flatMap { adManager -> adManager.getUserToken(20) }
    }

    /**
     * Order matters. The ad manager and entitlements must exist before login state, analytics,
     * news feeds, the paywall and books read them from Provider. The paywall comes before
     * access-level analytics, and app info comes before the web user agent.
     */
    private fun initApplication(appSetInfo: AppSetInfo) {
        launchLogListener.onLogChanged("Configuring components")
        val appConfig = this.userProfile.appConfig
        if (appConfig != null) {
            // Saves the restart identifier, which performRemoteDataUpdatesOnForegrounding later
            // compares against refreshed configs.
            AppUtils.saveForceForegroundRestartIdentifier(
                this.application,
                appConfig.forceForegroundRestartIdentifier,
            )
        }

        configureAdManager()
        configureProvider()
        configureEntitlementsProvider()

        val oauthLoginManager: OAuth2LoginManager? = setupOauth2Login()
        val loginStateProvider: LoginStateProvider = configureLoginStateProvider(oauthLoginManager)
        configureNotificationChannels()
        configurePrivacyPolicyConsent()
        configureBannerAdProviders(
            this.userProfile.appConfig,
            Provider.privacyPolicyConsent.get(),
        )
        configureAnalytics(appSetInfo, loginStateProvider)
        val savedArticlesService = configureSavedArticlesService()
        configureNewsFeedProviderHolder(savedArticlesService)
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configurePaywall()
        configureAccessLevelAnalytics()
        configureAppInfoProvider(appSetInfo, loginStateProvider)
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings()
        configureMraidContextInjection()
        configureReviewPromptManager()
        configureBooks()
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * Falls back to the app's files directory when DataStorage returns no news directory.
     */
    private fun maggioNewsDir(): String {
        val maggioNewsDir = DataStorage.maggioNewsDir(
            application,
            userProfile.storageLocation,
        )
        return maggioNewsDir?.absolutePath ?: application.filesDir.absolutePath
    }

    /**
     * The lambda reads AssetPackHolder each time, so it follows the most recently stored asset
     * pack.
     */
    private fun mraidFileProvider(): () -> File? = { AssetPackHolder.assetPack?.mraidFile }

    /**
     * Runs on every appconfig emission, including the ones produced during launch. Each step here
     * either is guarded to run once or rebuilds its object from the current config.
     */
    private fun onAppConfigUpdated() {
        configureAdManager()
        NotificationRequestHandler.sendDeferredRequests()
        configurePrivacyPolicyConsent()
        setupBookmarks()
    }

    /**
     * Only a launch that lands in the foreground is logged and counted for review prompting.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * While online, the main-scope coroutine updates config and asset pack, may restart the app if
     * the restart identifier changed, then updates news feeds and finishes the data-update cycle
     * in that callback. Editions updateFeed is called right after the coroutine is launched,
     * without waiting for it. Saved articles are updated even when offline.
     */
    private fun performRemoteDataUpdatesOnForegrounding() {
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            Scopes.main.launchWithOuterScope {
                val appConfigUpdater = Provider.appConfigUpdater.single.valueOrThrow()
                appConfigUpdater.updateAppConfigAndAssetPack()
                val appConfig = userProfile.appConfig
                if (appConfig != null) {
                    AppUtils.restartAppIfIdentifierHasChanged(
                        application,
                        appConfig.forceForegroundRestartIdentifier,
                    )
                }
                newsFeedsUpdater.updateNewsFeeds { remoteDataUpdateCoordinator.onFinishedUpdatingData() }
                BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            }
            editionsStandalone?.updateFeed()
        }
        updateSavedArticles()
    }

    /**
     * Handles three cases. If Editions is enabled and already prepared, it completes immediately.
     * If Editions is disabled, the slot is set to null. Otherwise it waits for the ad manager,
     * builds or reuses the instance, and initializes it on the main scope; a failed initialize
     * fails the launch, which then retries.
     */
    private fun prepareEditions(): Single<Unit> {
        val isEditionsSDKEnabled = userProfile.appConfig?.isEditionsSdkEnabled == true
        val hasEditionsStandalone: Boolean = Provider.editionsStandalone.isSet

        val editionsErrorAssetMapping: EditionsErrorAssetMapping? =
            userProfile.appConfig?.editionsErrorAssetMapping
        val oauth2Config =
            userProfile.appConfig?.oauth2Config

        val prepared: Single<Unit>
        if (!isEditionsSDKEnabled || hasEditionsStandalone) {

            if (isEditionsSDKEnabled) {
                prepared = Single.just(Unit)
            } else {
                Provider.editionsStandalone.set(null)
                prepared = Single.just(Unit)
            }
        } else {
            prepared = Provider.adManager
                .single
                .flatMap { manager ->
                    launchLogListener.onLogChanged("Initializing editions")
                    val oauth2LoginManager = Provider.oauth2LoginManager.get()
                    // An OAuth2 token provider is used only when both the OAuth2 config and the
                    // login manager exist. Otherwise tokens come from the entitlements provider.
                    val tokenProvider: TokenProvider =
                        if (oauth2Config != null && oauth2LoginManager != null) {
                            OAuth2TokenProvider(
                                oauth2Config.editionsDownloadToken,
                                oauth2LoginManager,
                            )
                        } else {
                            EditionsTokenProvider(
                                Provider.entitlementsProvider.get(),
                            )
                        }
                    val editionsStandalone = editionsStandalone ?: EditionsStandalone(
                        application.packageName,
                        tokenProvider,
                        application,
                        manager,
                        userProfile.zoomFactor,
                        appdataNetworking,
                        userProfile,
                        EditionsDownloadFailurePaywallPresenter(editionsErrorAssetMapping),
                    )
                    this.editionsStandalone = editionsStandalone
                    coroutineSingle(Scopes.main) {
                        if (!editionsStandalone.initialize()) throw Exception("Unable to initialize Editions")
                        // Published only after initialize() succeeds, so the hasEditionsStandalone
                        // check stays false until that point.
                        Provider.editionsStandalone.set(editionsStandalone)
                    }
                }
        }
        return prepared
    }

    /**
     * Runs once after a successful launch. The data-update cycle is marked finished from the news
     * feed callback.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds { remoteDataUpdateCoordinator.onFinishedUpdatingData() }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * Runs on the background executor so the preference check for first launch stays off the main
     * thread.
     */
    private fun registerLaunchEvent() {
        backgroundExecutor.execute(
            Runnable {
                registerFirstLaunchIfNeeded(
                    sharedPreferences,
                )
            },
        )
    }

    /**
     * The ad manager's user token is added to analytics as RichieDeviceIdentifier and copied to
     * debug info when that exists.
     */
    private fun setUserTokenInAnalytics(token: String) {
        LibraryAnalytics.addExternalAttributes(
            mapOf("RichieDeviceIdentifier" to token),
        )
        AppDebugInfoProviderHolder.appDebugInfoProvider?.setUserToken(token)
    }

    /**
     * Runs at launch and again on every appconfig update, configuring bookmarks with a fresh token
     * refresher each time.
     */
    private fun setupBookmarks() {
        val authRefresher = AuthorizationTokenRefresher(
            this.appdataNetworking,
            this.userProfile,
        ) { Librarian.getAuthorizationIdentifier(this.application) }
        BookmarksSetup.configureBookmarks(
            this.application,
            this.userProfile,
            authRefresher,
            this.appdataNetworking,
        )
    }

    /**
     * The slot is always set, with null when appconfig has no OAuth2 config. Readers can therefore
     * tell "no OAuth2" apart from "not configured yet".
     */
    private fun setupOauth2Login(): OAuth2LoginManager? {
        var manager: OAuth2LoginManager? = null
        val config: OAuth2Config? = userProfile.appConfig?.oauth2Config
        if (config != null) {
            manager = OAuth2LoginManager(this.application, config, urlAsyncFactory)
        }
        Provider.oauth2LoginManager.set(manager)
        return manager
    }

    /**
     * Gets the app set id and the config updater, then updates config and asset pack. If
     * userProfile then has a config, the app is initialized and launched; otherwise a 404 or
     * generic config error is reported and the sync is repeated after 3 seconds on the current
     * looper.
     */
    internal fun startAppConfigSync(): Job {
        return Scopes.main.launchWithOuterScope {
            launchLogListener.onLogChanged("Synchronizing configuration")
            val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()
            val appConfigUpdater = Provider.appConfigUpdater.single.valueOrThrow()
            val result = appConfigUpdater.updateAppConfigAndAssetPack()
            launchLogListener.onLogChanged("Initializing")
            // Success is judged by whether userProfile now holds a config. result is read only for
            // its HTTP status on failure.
            if (userProfile.hasAppConfig()) {
                initApplication(appSetInfo)
                continueLaunch()
            } else {
                if (result.httpStatusCode == 404) {
                    appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                } else {
                    appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                }
                AndroidVersionUtils.currentLooperHandler().postDelayed(3000L) {
                    startAppConfigSync()
                }
            }
        }
    }

    private fun updateSavedArticles() {
        // Does nothing when the slot holds an empty Optional.
        Provider.savedArticlesService.get { service -> service.value?.update() }
    }

    /**
     * Ends the analytics session and vacuums the news cache every time the app goes to the
     * background.
     */
    override fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(this.sharedPreferences)
    }

    /**
     * Every foregrounding updates the notification registration and refreshes entitlements. The
     * very first call, during launch, stops after flipping appLaunched.
     */
    override fun onAppToForeground() {
        notificationsManager.updateRegistration()
        val entitlementsProvider: EntitlementsProvider? = Provider.entitlementsProvider.get()
        entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        if (!appLaunched) {
            appLaunched = true
            return
        }
        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))
        performRemoteDataUpdatesOnForegrounding()
    }
}
