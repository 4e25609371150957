/*
 * Keeps the app's shared services in one process-wide Kotlin object, so any code can reach them
 * without passing them through constructors. Most members are holder objects built here with no
 * arguments. They are grouped by holder kind: ProviderSingleWrapper,
 * ProviderSingleOptionalWrapper, ProviderCurrentValueWrapper and
 * ProviderActivityLifecycleCurrentValueWrapper. How a value is supplied and read is decided by the
 * holder's type, not by this object. Three members are lateinit vars that must be assigned before
 * their first read, and one tracker is built directly. Provider holds no logic and sets no order
 * among its members beyond that.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import kotlinx.coroutines.CoroutineScope
import org.chromium.net.CronetEngine

/**
 * As a Kotlin object, Provider is created once, on first access. Its fields, and so every holder,
 * exist once for the whole process.
 */
object Provider {

    val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = ProviderSingleWrapper()
    val tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = ProviderSingleWrapper()
    val loginStateProvider: ProviderSingleWrapper<LoginStateProvider> = ProviderSingleWrapper()
    /**
     * The holder carries an Optional, so a reader can get a value from the holder and still find
     * the feature absent. Read Optional.value and handle null, as SavedArticlesUpdateAction does.
     */
    val bookLibraryController: ProviderSingleWrapper<Optional<BookLibraryController>> = ProviderSingleWrapper()
    val savedArticlesService: ProviderSingleWrapper<Optional<SavedArticlesService>> = ProviderSingleWrapper()
    val activityLoggersCreator: ProviderSingleWrapper<ActivityLoggersCreator> = ProviderSingleWrapper()
    val appConfigUpdater: ProviderSingleWrapper<AppConfigUpdater> = ProviderSingleWrapper()
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. Unlike its
     * neighbours it is a plain var with no holder in between, so any code can replace it at any
     * time.
     */
    lateinit var pushNotificationConfigProvider: IPushNotificationConfigProvider
    val urlAsyncFactory: ProviderSingleWrapper<UrlAsyncFactory> = ProviderSingleWrapper()
    val appdataNetworking: ProviderSingleWrapper<AppdataNetworking> = ProviderSingleWrapper()
    val adManager: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
    val nativeRequestQueue: ProviderSingleWrapper<IUrlDownloadQueue> = ProviderSingleWrapper()
    val fetch: ProviderSingleWrapper<Fetch> = ProviderSingleWrapper()
    /**
     * This is constructed when Provider is first touched, with no arguments and no setup step,
     * unlike the holders around it, so it is always available.
     */
    val sectionFrontVisibilityTracker: SectionFrontVisibilityTracker = SectionFrontVisibilityTracker()
    val toastPoster: ProviderSingleWrapper<ForegroundToastPoster> = ProviderSingleWrapper()
    val analyticsContextProvider: ProviderSingleWrapper<AnalyticsContextProvider> = ProviderSingleWrapper()
    /**
     * These services use ProviderSingleOptionalWrapper rather than a ProviderSingleWrapper around
     * Optional, as bookLibraryController and savedArticlesService do. Moving a service from one
     * kind to the other changes the type every reader sees.
     */
    val purchaseInfoProvider: ProviderSingleOptionalWrapper<PurchaseInfoProvider> = ProviderSingleOptionalWrapper()
    val tokenGateway: ProviderSingleOptionalWrapper<TokenGateway> = ProviderSingleOptionalWrapper()
    val privacyPolicyConsent: ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> = ProviderSingleOptionalWrapper()
    val entitlementsProvider: ProviderSingleOptionalWrapper<EntitlementsProvider> = ProviderSingleOptionalWrapper()
    val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone> = ProviderSingleOptionalWrapper()
    val newsCache: ProviderSingleOptionalWrapper<NewsCache> = ProviderSingleOptionalWrapper()
    val oauth2LoginManager: ProviderSingleOptionalWrapper<OAuth2LoginManager> = ProviderSingleOptionalWrapper()

    /**
     * From here the holders are ProviderCurrentValueWrapper, a separate holder kind from the
     * single wrappers above. Keep each service in the kind its readers already use.
     */
    val newsCronetInstance: ProviderCurrentValueWrapper<CronetEngine> = ProviderCurrentValueWrapper()
    val newsNetworking: ProviderCurrentValueWrapper<NewsNetworking> = ProviderCurrentValueWrapper()
    val paywall: ProviderCurrentValueWrapper<NewsPaywall> = ProviderCurrentValueWrapper()
    /**
     * Like the Optional fields above, this holder and settingsNewsCache can carry an empty
     * Optional, so readers must handle a null value.
     */
    val bookmarksProvider: ProviderCurrentValueWrapper<Optional<BookmarksProvider>> = ProviderCurrentValueWrapper()
    val settingsNewsCache: ProviderCurrentValueWrapper<Optional<SettingsNewsCache>> = ProviderCurrentValueWrapper()
    /**
     * This and userProfile are lateinit like pushNotificationConfigProvider, so any read before
     * they are assigned throws.
     */
    lateinit var notificationsManager: NotificationsManager
    lateinit var userProfile: UserProfile

    /**
     * The remaining holders are ProviderActivityLifecycleCurrentValueWrapper, and their types are
     * UI-facing pieces: openers, presenters, controllers and navigation. Coroutines launched from
     * this scope end when the scope is cancelled, so do not start work here that must outlive it.
     */
    val activityScope: ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope> = ProviderActivityLifecycleCurrentValueWrapper()

    val newsArticleOpenerFactory: ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> = ProviderActivityLifecycleCurrentValueWrapper()
    val newsSectionOpenerFactory: ProviderActivityLifecycleCurrentValueWrapper<NewsSectionOpenerFactory> =
        ProviderActivityLifecycleCurrentValueWrapper()

    val universalLinkOpener: ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> = ProviderActivityLifecycleCurrentValueWrapper()
    val fragmentPresenter: ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> = ProviderActivityLifecycleCurrentValueWrapper()
    val purchaseFlowViewPresenterFactory: ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> =
        ProviderActivityLifecycleCurrentValueWrapper()

    val libraryViewController: ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> = ProviderActivityLifecycleCurrentValueWrapper()
    val navigationCoordinator: ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> = ProviderActivityLifecycleCurrentValueWrapper()
}
