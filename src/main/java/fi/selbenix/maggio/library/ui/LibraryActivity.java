/*
 * Hosts the library screen. On creation it hands the activity to shared providers, styles the
 * window and builds the optional in-app updater. When a paywall and its HTML assets are
 * configured, it also starts a local HTTP server and builds the purchase, sign-in and register
 * presenters that load pages from it. The tab bar controller and NavigationCoordinator are rebuilt
 * on every config selector spec emission and published through Provider, so static helpers such as
 * goToTab reach them without holding the activity. Universal links and notification intents are
 * parsed with script from the news settings and routed to tabs, sections, modals or asset web
 * views; onDestroy disposes subscriptions and releases the server, purchase manager, updater and
 * controllers.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.event.ActivityLoggersCreator;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LibraryActivity extends OrientationControlActivity
    implements IUniversalLinkOpener {

    /**
     * Created anew on each config spec emission in onCreate, published to Provider, and destroyed
     * and nulled in onDestroy; null until the first emission arrives.
     */
    private LibraryViewController mLibraryViewController;
    /**
     * Same lifecycle as mLibraryViewController; every use checks for null because link, login and
     * modal callbacks can run before the first spec emission or after onDestroy.
     */
    private NavigationCoordinator mNavigationCoordinator;
    private StandaloneAlertPresenter mStandaloneAlertPresenter;

    /**
     * Built from the tab configurations filtered by tab groups; stays null when the profile
     * returns none, and is passed as is to the intent checker and the universal link opener.
     */
    private PushNewsArticleProvider mNewsArticleProvider;
    /**
     * Only cleared in onResume, after it has decided whether the ClosingIssue screen is reported.
     */
    private boolean mOpening;
    private FragmentPresenter mFragmentPresenter;
    @Nullable private PurchaseManager mPurchaseManager;
    @Nullable private AutomaticIapRestorer mAutomaticIapRestorer;
    /**
     * Wraps mAutomaticIapRestorer and is reached from the paywall context's restore callback to
     * tell the user about restored entitlements.
     */
    @Nullable private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    /**
     * Serves pages to the welcome, paywall, sign-in and register presenters; exists only when a
     * paywall is present and the paywall HTML provider is configured, and is stopped in onDestroy.
     */
    @Nullable private NewsArticleHttpServer mPaywallHttpServer;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final UserProfile mUserProfile = Provider.INSTANCE.getUserProfile();
    /**
     * Random per-instance key under which this activity's external analytics loggers are
     * registered in onCreate and removed in onDestroy.
     */
    private final UUID mActivityId = UUID.randomUUID();
    private final NotificationsManager mNotificationsManager = Provider.INSTANCE.getNotificationsManager();
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
    private final PurchaseManagerProvider mPurchaseManagerProvider = PurchaseManagerProvider.INSTANCE;

    /**
     * Collects the app config, config spec and saved-articles login subscriptions; disposed first
     * in onDestroy so none of them reach a torn-down activity.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();
    @Nullable private InAppUpdater mInAppUpdater;
    @Nullable private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController =
        null;
    /**
     * Gates the notification intent check started from onResume.
     */
    private final Once mTasksAfterCreation = new Once();
    private final ScreenTracker mScreenTracker;

    /**
     * The screen tracker is taken from its holder at construction, before onCreate, so
     * onActivityResult and onResume use it without a null check.
     */
    public LibraryActivity() {
        super();
        mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();
    }

    /**
     * Hands the launching intent to an IntentChecker whose callbacks switch tabs, open sections as
     * universal-link navigation, or show an asset web view. A remote article presenter is passed
     * only when the config has news settings with a remote articles config; otherwise the checker
     * gets null.
     */
    private void checkForNotificationIntent(@Nullable AppConfig appConfig) {
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if((appConfig != null) && (appConfig.newsConfig != null) && (appConfig.newsConfig.getRemoteArticlesConfig() != null)) {
            NewsConfig newsConfig = appConfig.newsConfig;
            if (newsConfig != null) {
                remoteArticlePresenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig());
            }
        }
        final IntentChecker intentChecker = new IntentChecker(this,
            mNewsArticleProvider,
            mUserProfile,
            mNotificationsManager,
            LibraryActivity::goToTabFromNotification,
            LibraryActivity::openSectionFromNotification,
            remoteArticlePresenter,
            filename -> {
                openAssetWebViewFragment(filename);
                return null;
            });
        intentChecker.checkIntent(getIntent());
    }

    /**
     * Called from onCreate and again on every app config update, so new status bar and background
     * colours from the profile are applied to the existing window.
     */
    private void configureUI() {
        ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        final Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);

        // The background colour is resolved for the theme current at the time of the call.
        final ColorDrawable colorDrawable = new ColorDrawable(colorsConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this));
        window.setBackgroundDrawable(colorDrawable);
    }

    /**
     * Static so notification and link callbacks can switch tabs without an activity reference: it
     * waits on the provider's library view controller Single and shows the named tab once a
     * controller is delivered.
     */
    public static void goToTab(String name) {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(Provider.INSTANCE.getLibraryViewController().getSingle().subscribe(
            (lvc, error) -> showTabAndDispose(name, disposable, lvc, error)));
    }

    /**
     * Runs when the Single settles: with no controller nothing is shown and the error argument is
     * ignored; in every case the composite holding the subscription is disposed.
     */
    static void showTabAndDispose(String name, CompositeDisposable disposable, LibraryViewController lvc, Throwable error) {
        if (lvc != null) {
            lvc.showTab(name);
        }
        disposable.dispose();
    }

    /**
     * Adapts goToTab to the Kotlin function type IntentChecker takes; the null return satisfies
     * the Unit result type.
     */
    private static Unit goToTabFromNotification(String name) {
        goToTab(name);
        return null;
    }

    /**
     * Sections opened from notifications always use the UniversalLink navigation source.
     */
    private static Unit openSectionFromNotification(UniversalLinkParserResult.SectionFrontUrl section) {
        openSectionUrl(section, NavigationSource.UniversalLink.INSTANCE);
        return null;
    }

    /**
     * Same behaviour as goToTabFromNotification, passed as the tab callback of
     * UniversalLinkOpener.
     */
    private static Unit goToTabFromLink(String name) {
        goToTab(name);
        return null;
    }


    /**
     * Unlike the notification path, keeps the navigation source the link arrived with.
     */
    private static Unit openSectionFromLink(NavigationSource source, UniversalLinkParserResult.SectionFrontUrl section) {
        openSectionUrl(section, source);
        return null;
    }

    /**
     * Opens the modal sign-in view with the view information parsed from the link and the article
     * context, which is null when the caller gave no article identification; does nothing while no
     * coordinator exists.
     */
    private Unit showSignInFromLink(ArticleContext articleContext, Map<String, String> viewInformation) {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalSignInView(viewInformation, articleContext);
        }
        return null;
    }

    /**
     * Register counterpart of showSignInFromLink, with the same null handling.
     */
    private Unit showRegisterFromLink(ArticleContext articleContext, Map<String, String> viewInformation) {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalRegisterUserView(viewInformation, articleContext);
        }
        return null;
    }

    /**
     * Presents the named asset in an AssetWebViewFragment tagged "section asset"; skipped once
     * onDestroy has cleared the fragment presenter.
     */
    private void openAssetWebViewFragment(String filename) {
        if (mFragmentPresenter != null) {
            final AssetWebViewFragment assetWebViewFragment = AssetWebViewFragment.Companion.create(filename);
            mFragmentPresenter.presentFragment(assetWebViewFragment, "section asset");
        }
    }

    /**
     * A null section, a factory value of null or a factory that yields no opener each end here
     * without navigation.
     */
    private static void openSectionUrl(UniversalLinkParserResult.SectionFrontUrl section, NavigationSource source) {
        if (section == null) {
            return;
        }
        final NewsSectionOpenerFactory newsSectionOpenerFactory = Provider.INSTANCE.getNewsSectionOpenerFactory().getValue();
        if (newsSectionOpenerFactory != null) {
            final NewsSectionOpener newsSectionOpener = newsSectionOpenerFactory.newSectionOpener();
            if (newsSectionOpener != null) {
                newsSectionOpener.openSection(section, source);
            }
        }
    }

    /**
     * Chains the initial modals: the welcome view is only considered from the privacy policy
     * callback, so it follows that step. The coordinator is checked again inside the callback
     * because onDestroy may have nulled it by the time the callback runs.
     */
    private void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> {
                        return null;
                    });
                }
                return null;
            });
        }
    }


    /**
     * Returns false when the app config, its news settings or the parser script is missing.
     * Otherwise a fresh parser evaluates the link and any result other than None counts; the
     * parser is invalidated in finally, so it is released even when parse throws.
     */
    @Override
    public boolean isUniversalLink(String link) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }
        String parserJS = newsConfig.getUniversalLinkParserJs();
        if (parserJS == null) {
            return false;
        }
        UniversalLinkParser parser = new UniversalLinkParser(parserJS);
        try {
            return parser.parse(link) != UniversalLinkParserResult.None.INSTANCE;
        } finally {
            parser.invalidate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recorded before delegating, so the screen change is tracked whatever the superclass does
        // with the result.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs for every app config update: restyles the window, shows any config alert once the alert
     * presenter exists, and refreshes the notification registration.
     */
    public void onAppConfigUpdated() {
        configureUI();
        if (null != mStandaloneAlertPresenter) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        mNotificationsManager.updateRegistration();


    }

    @Override
    public void onBackPressed() {
        // The books library sees back presses first; normal back handling runs only when no books
        // controller exists or it declines the press.
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(configuration);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The only use of the saved bundle; the superclass below receives null, matching
        // onSaveInstanceState saving nothing, so this activity rebuilds its state from the config
        // each time.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        super.onCreate(null);
        hideActionBar();
        // If the activity is already finishing here, no providers, views, servers or subscriptions
        // are set up; onDestroy's null checks cover the fields left unset.
        if (isFinishing()) {
            return;
        }

        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this);

        // External loggers are registered under mActivityId only when a creator is available.
        final ActivityLoggersCreator activityLoggersCreator = Provider.INSTANCE.getActivityLoggersCreator().get();
        if (activityLoggersCreator != null) {
            final List<LibraryEventLogger> externalLoggers = activityLoggersCreator.createExternalLoggers(this);
            LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, externalLoggers);
        }

        // This activity is handed to the universal link opener provider, its lifecycle scope to
        // the activity scope, and its context to the ad view registry, which onDestroy clears
        // again.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        Provider.INSTANCE.getActivityScope().update(this, LifecycleOwnerKt.getLifecycleScope(this));
        AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(this, this);

        // Every app config update reruns onAppConfigUpdated until the bag is disposed.
        mDisposeBag.add(mUserProfile.appConfigUpdated.subscribe(appConfig -> LibraryActivity.this.onAppConfigUpdated()));

        // Snapshot read once; the closures below capture this value, so later config updates do
        // not change the tabs, paywall presenters or coordinators built from it.
        AppConfig appConfig = mUserProfile.getAppConfig();

        // The layout must be set before the lookups of the loading indicator, fragment container
        // and bottom navigation bar.
        setContentView(R.layout.m_activity_library);

        final SwipeRefreshLayout remoteDataUpdatingIndicator = findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(
            remoteDataUpdatingIndicator, this);

        configureUI();

        final ViewGroup fragmentContainer = findViewById(R.id.m_library_fragment_container);
        // This one fragment presenter serves consent presentation, the privacy policy presenter,
        // every coordinator and asset web views, and is also published to Provider.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, fragmentContainer, getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);

        NewsPaywall paywall = Provider.INSTANCE.getPaywall().getValue();

        if (appConfig != null) {
            InAppUpdateConfig inAppUpdateConfig = appConfig.inAppUpdateConfig;
            if (inAppUpdateConfig != null) {
                // Exists only when the config carries an in-app update configuration; onResume
                // asks it to check for updates and onDestroy releases it.
                mInAppUpdater = new InAppUpdater(this, inAppUpdateConfig, fragmentContainer, mLocaleContext);
            }
        }

        // Created before the paywall branch so the paywall context callbacks can read it, and
        // wrapped by the restore notifier.
        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);
        WelcomeViewPresenter welcomeViewPresenter = null;
        PurchaseFlowViewPresenter paywallViewPresenter = null;
        PurchaseFlowViewPresenter signInPresenter = null;
        PurchaseFlowViewPresenter registerPresenter = null;
        PurchaseFlowViewPresenter editionsIssueMetadataPresenter = null;
        PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory = null;

        // Purchase views need both a paywall and a configured HTML provider; otherwise the IAP
        // restorer holder is configured as disabled and every presenter and the factory stay null,
        // which the coordinator receives as is.
        if (paywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // Start lightweight HTTP server
            mPaywallHttpServer = new NewsArticleHttpServer(() -> {
                return AssetPackHolder.INSTANCE.getAssetPack() != null
                    ? AssetPackHolder.INSTANCE.getAssetPack().getAssetsDir()
                    : null;
            }, () -> {
                final NewsFeedProviderFactory feedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                if (feedProviderFactory == null) {
                    return null;
                }
                return feedProviderFactory.getMraidFileProvider().invoke();
            }, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.INSTANCE.getCpuExecutor(), 0);
            mPaywallHttpServer.start();

            // The first callback yields true unless automatic restoration of paywall purchases is
            // in progress; the second forwards restored and required entitlements to the restore
            // notifier.
            final PaywallIapContext paywallIapContext = new PaywallIapContext(() -> {
                return mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically();
            }, (restoredEntitlement, requiredEntitlement) -> {
                if(mSubscriptionRestoreUiNotifier != null) {
                    mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(restoredEntitlement, requiredEntitlement);
                }
                return null;
            });
            mPurchaseManager = mPurchaseManagerProvider.productDetailManager(this, paywallIapContext);

            // Automatic restoration starts as soon as a purchase manager exists, before any
            // presenter is built.
            if(mAutomaticIapRestorer != null && mPurchaseManager != null) {
                mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
            }

            // Enables restoring with this purchase manager; the activity is supplied through a
            // lambda rather than stored.
            IapRestorerHolder.INSTANCE.configure(true, mPurchaseManager, () -> LibraryActivity.this);

            // The welcome view exists only when the config has show-on-launch configurations;
            // otherwise the coordinator gets null for it.
            if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
                welcomeViewPresenter = new WelcomeViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider, fragmentContainer, WelcomeViewPresenter.Companion.preferences(this),
                    AndroidVersionUtils.legacyPreferences(this), mPurchaseManager, paywallIapContext,
                    paywall, mUserProfile);
            }


            final WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // One-shot: the callback clears itself after its first run, so only the first restored
            // active subscription reaches the welcome view.
            paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
                if (finalWelcomeViewPresenter != null) {
                    finalWelcomeViewPresenter.notifyOnRestoredPurchases();
                }
                paywallIapContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });

            // Sign-in and register presenters load their own asset pages with the legacy access
            // information and an empty flow type; each interactor is wired back to its own
            // presenter and the shared purchase manager.
            signInPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                mNewsPaywallHtmlProvider, AssetPackHtmlFile.SignInScreen.INSTANCE, fragmentContainer,
                paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(), "");
            signInPresenter.setListener(new PurchaseFlowInteractor(signInPresenter, mPurchaseManager,
                paywallIapContext, null));

            registerPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                mNewsPaywallHtmlProvider, AssetPackHtmlFile.Register.INSTANCE, fragmentContainer,
                paywall, paywallIapContext, PurchaseFlowViewPresenterKt.legacyAccessInformation(), "");
            registerPresenter.setListener(new PurchaseFlowInteractor(registerPresenter, mPurchaseManager,
                paywallIapContext, null));
            // An extra paywall-page presenter exists only when the config names an editions issue
            // metadata URL; unlike the main paywall presenter it has an empty flow type.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                editionsIssueMetadataPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, fragmentContainer,
                    paywall, paywallIapContext, Single.just("unknown"), "");
                editionsIssueMetadataPresenter.setListener(new PurchaseFlowInteractor(editionsIssueMetadataPresenter, mPurchaseManager, paywallIapContext, null));
            }

            // The main paywall presenter is the only one built here with the PURCHASE flow type.
            paywallViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                mNewsPaywallHtmlProvider, AssetPackHtmlFile.PaywallScreen.INSTANCE, fragmentContainer,
                paywall, paywallIapContext, Single.just("unknown"), PurchaseFlowType.PURCHASE.getValue());
            paywallViewPresenter.setListener(new PurchaseFlowInteractor(paywallViewPresenter, mPurchaseManager,
                paywallIapContext, null));

            // The factory builds further presenters later from the same port, paywall and context,
            // and is published to Provider for other components.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(
                mPaywallHttpServer.getListeningPort(), AssetPackHtmlProvider.INSTANCE, fragmentContainer,
                paywall, paywallIapContext, Single.just("unknown"),  mPurchaseManager);
            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);

        } else {
            IapRestorerHolder.INSTANCE.configure(false, null, () -> LibraryActivity.this);
        }

        // When a configured review prompt manager exists, each creation of this activity is
        // offered to it as a moment to prompt.
        ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (null != reviewPromptManager) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        // Effectively final copies so the spec subscription lambda can capture the presenters
        // chosen above, including nulls.
        final PurchaseFlowViewPresenterFactory finalPurchaseFlowViewPresenterFactory = purchaseFlowViewPresenterFactory;
        final WelcomeViewPresenter welcomeViewPresenterFinal = welcomeViewPresenter;
        final PurchaseFlowViewPresenter signInPresenterFinal = signInPresenter;
        final PurchaseFlowViewPresenter registerPresenterFinal = registerPresenter;
        final PurchaseFlowViewPresenter editionsIssueMetadataPresenterFinal = editionsIssueMetadataPresenter;
        final PurchaseFlowViewPresenter paywallViewPresenterFinal = paywallViewPresenter;
        // Missing tab groups become null while missing tab configurations become an empty list;
        // Arrays.asList wraps the config arrays without copying them.
        final List<TabGroupConfig> tabGroupsConfig = (appConfig != null && appConfig.tabGroups != null)
            ? Arrays.asList(appConfig.tabGroups)
            : null;
        final List<TabConfiguration> tabConfigurations = (appConfig != null && appConfig.tabConfigurations != null)
            ? Arrays.asList(appConfig.tabConfigurations)
            : new ArrayList<>();
        // Article lookups for notifications and links use the tab configurations filtered with tab
        // groups, not the unfiltered list above.
        final TabConfiguration[] allTabConfigurations = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (allTabConfigurations != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(allTabConfigurations);
        }

        // Article and section openers are registered only when the config has news settings; the
        // section opener is built from the news section base URL.
        if (appConfig != null && appConfig.newsConfig != null) {
            final NewsArticleOpenerController newsArticleOpenerController = new NewsArticleOpenerController(this, mUserProfile);
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(this, newsArticleOpenerController);
            final NewsSectionOpenerController newsSectionOpenerController = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
            Provider.INSTANCE.getNewsSectionOpenerFactory().update(this, newsSectionOpenerController);
        }

        // Built once and shared by every coordinator the spec subscription creates.
        PrivacyPolicyPresenterInterface privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);
        // Each spec emission rebuilds the library view controller and coordinator from the
        // captured config and republishes them with the fragment presenter; the spec value itself
        // is never read, and errors are only logged.
        mDisposeBag.add((ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe((spec) -> {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);
            // Falls back to the default tab bar configuration when the config or its bar
            // configuration is missing.
            BottomTabBarConfiguration bottomTabBarConfiguration = (null == appConfig || null == appConfig.bottomTabBarConfiguration) ?
                BottomTabBarConfiguration.Companion.defaultConfig() :
                appConfig.bottomTabBarConfiguration;

            // Tells the controller whether the captured config contains issues; false when there
            // is no config.
            final boolean hasEdition = appConfig != null && appConfig.containsIssues();
            mLibraryViewController = new LibraryViewController(this, fragmentManager,
                bottomNavigationView, bottomTabBarConfiguration,
                tabConfigurations, tabGroupsConfig, hasEdition);
            Provider.INSTANCE.getLibraryViewController().update(this, mLibraryViewController);

            mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter, welcomeViewPresenterFinal, signInPresenterFinal, registerPresenterFinal,
                editionsIssueMetadataPresenterFinal, paywallViewPresenterFinal, finalPurchaseFlowViewPresenterFactory, mFragmentPresenter, mUserProfile,
                Provider.INSTANCE.getOauth2LoginManager().get(), this);
            Provider.INSTANCE.getNavigationCoordinator().update(this, mNavigationCoordinator);
            // Initial modals may appear as soon as a coordinator exists; onResume repeats this
            // call.
            showInitialViewsFromNavigation();

            Provider.INSTANCE.getFragmentPresenter().update(this, mFragmentPresenter);
        }, (throwable) -> {
            Log.error(throwable);
        })));


        // When the saved articles service reports that login is required, the sign-in modal opens
        // with empty view information; the subscription is added to the dispose bag only when the
        // service exists.
        Provider.INSTANCE.getSavedArticlesService().get(savedArticlesService -> {
            final SavedArticlesService service = savedArticlesService.getValue();
            if (service != null) {
                final Disposable loginRequiredDisposable = service.getLoginRequired()
                    .subscribe(it -> {
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showModalSignInView(new HashMap<>());
                        }
                    });

            mDisposeBag.add(loginRequiredDisposable);
            }
            return null;
        });

        // Notification permission is requested after the views and providers above are in place.
        mNotificationsManager.requestNotificationPermissionIfNeeded(this);
    }

    /**
     * Disposes subscriptions first, then removes analytics loggers, releases the purchase manager,
     * paywall server and updater, clears the ad registry context, tears down and nulls the
     * controllers, and tells the books library its view is gone, all before the superclass runs.
     */
    @Override
    public void onDestroy() {
        mDisposeBag.dispose();

        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        if (null != mPurchaseManager) {
            mPurchaseManager.dispose();
        }

        if (null != mPaywallHttpServer) {
            mPaywallHttpServer.stop();
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }
        AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(this, null);

        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }

        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }

        final BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (null != bookLibraryController) {
            bookLibraryController.onDestroyView(this);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked before the finishing test, so ClosingIssue is reported even while finishing; the
        // flag is cleared further down.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            return;
        }

        // Marks that the main activity has been shown, setting the flag only when it is not set
        // yet.
        if (!HelperProvider.INSTANCE.getMainActivityShown().isSet()) {
            HelperProvider.INSTANCE.getMainActivityShown().set(true);
        }
        mOpening = false;

        // Handed to mTasksAfterCreation rather than run in onCreate; reads the app config current
        // at resume time, not the onCreate snapshot.
        mTasksAfterCreation.run(() -> {
            checkForNotificationIntent(mUserProfile.getAppConfig());
        });

        // Alerts, initial modals and update checks are offered again on each resume; the IfNeeded
        // calls decide whether anything shows.
        if (null != mStandaloneAlertPresenter) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }
        showInitialViewsFromNavigation();
        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    /**
     * Each missing prerequisite (config, news settings, parser script) reports false to fromTab
     * and returns NOT_HANDLED. Otherwise a UniversalLinkOpener is built for this one link, with
     * callbacks for tabs, sections, sign-in, register, paywall and asset pages, and its result is
     * mapped to a SelectionItemAction.
     */
    @Override
    public SelectionItemAction tryToOpenUniversalLink(String link, NavigationSource navigationSource,
        NewsArticleIdentification articleIdentification, Function1 fromTab) {
        final AppConfig appConfig = mUserProfile.getAppConfig();

        if (appConfig == null) {
            fromTab.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        final NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            fromTab.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        final String parserJs = newsConfig.getUniversalLinkParserJs();
        if (parserJs == null) {
            fromTab.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if(newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig());
        }

        // The article context exists only when the caller identified an article; sign-in and
        // register callbacks otherwise receive null.
        final ArticleContext articleContext = articleIdentification != null
            ? new ArticleContext(articleIdentification, navigationSource)
            : null;

        final UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(
            parserJs,
            this,
            mNewsArticleProvider,
            mUserProfile,
            LibraryActivity::goToTabFromLink,
            section -> openSectionFromLink(navigationSource, section),
            map -> showSignInFromLink(articleContext, map),
            map -> showRegisterFromLink(articleContext, map),
            map -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showIapPaywallView(map);
                }
                return null;
            },
            filename -> {
                openAssetWebViewFragment(filename);
                return null;
            },
            remoteArticlePresenter
        );
        // The opener handles this single link and is invalidated straight after it returns.
        UniversalLinkAction universalLinkAction = universalLinkOpener.tryToOpenUniversalLink(link, navigationSource, fromTab);
        universalLinkOpener.invalidate();

        // Article and edition presentation map to PRESENTED; section, sign-in, register and
        // purchase flow actions count as handled navigation; an action not listed raises
        // IncompatibleClassChangeError.
        switch (universalLinkAction) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                return SelectionItemAction.PRESENTED;
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                return SelectionItemAction.NAVIGATION_HANDLED;
            case NOT_HANDLED:
                return SelectionItemAction.NOT_HANDLED;
            default:
                throw new IncompatibleClassChangeError();
        }
    }


}
