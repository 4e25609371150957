/*
 * Shows one news feed list as a page of a paged front section. The feed configuration and page
 * data come from the fragment arguments, and a feed provider is looked up from that configuration
 * with the fragment registered as its listener. Each feed update from the provider either swaps in
 * an alternate view when the feed carries an asset, or hands the feed to a News3000ListController
 * that is built for each view. Page selection events set an active flag, which switches banner ads
 * on or off and gates impression beacons. Feed refreshes start on resume, on pull-to-refresh
 * requests, and for authorized sections also on token or credential changes and when the page
 * becomes visible.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class News3000Fragment() :
    Fragment(),
    ViewModelUpdater.Listener,
    TabConfigEquality,
    ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {
    private var viewModelUpdater: ViewModelUpdater? = null
    private var newsFeedProvider: NewsFeedProviderImpl? = null
    /**
     * Holds subscriptions that live as long as the fragment, such as the JWT subscription. It is
     * disposed rather than cleared in onDestroy, so nothing added afterwards stays subscribed.
     */
    private val disposeBag = CompositeDisposable()
    // Subscriptions to the list controller of the current view; cleared with the view.
    private val viewDisposeBag = CompositeDisposable()
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    /**
     * Keeps the previously shown feed so updateViews can tell whether the asset changed between
     * updates.
     */
    private var latestNewsFeed: NewsFeed? = null
    /**
     * A BehaviorSubject replays the last active state to late subscribers, so impression beacons
     * set up after onPageSelected still see it. Until the first onPageSelected it holds no value,
     * so combineLatest emits nothing.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    private var binding: MFragmentN3kListBinding? = null
    private val userProfile: UserProfile = Provider.userProfile
    private var position: Int = 0
    private var groupId: String? = null
    private var section: String? = null
    private var isAuthSection: Boolean = false
    internal var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    /**
     * This flag outlives the view, which lets onCreateView restore ad visibility when the view is
     * recreated while the page is selected.
     */
    private var isActiveForTheUser: Boolean = false
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    internal var isDynamicContent: Boolean = false

    internal var newsListController: News3000ListController? = null

    /**
     * Resolved lazily on its first use in onCreate. requireArguments throws when no arguments were
     * set, and the final !! throws when the key is missing or holds another Parcelable type.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by
        lazy {
            val arguments = requireArguments()
            val configuration =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments.getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration
                }
            configuration!!
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // First access to feedConfiguration, which forces the lazy parse of the arguments.
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // With no factory the provider stays null, so refreshes, listener calls and the view model
        // updater all become no-ops.
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)
        // Falls back to -1 when the argument is missing.
        position = arguments.getInt("position", -1)
        groupId = arguments.getString("group_id")
        section = arguments.getString(SECTION, "")
        isDynamicContent = arguments.getBoolean(IS_DYNAMIC_CONTENT, false)
        // Only authorized sections refetch when the JWT or login credentials change. The JWT
        // subscription is disposed with disposeBag, and the flow collection ends with
        // lifecycleScope when the fragment is destroyed.
        if (isAuthSection) {
            Provider.entitlementsProvider.get {
                it?.jwtObservable?.subscribeBy { startFeedUpdate() }?.disposeIn(disposeBag)
            }
            Provider.oauth2LoginManager.get {
                it
                    ?.credentialsDidChangeFlow
                    ?.onEach { startFeedUpdate() }
                    ?.launchIn(this.lifecycleScope)
            }
        }
        // Registered here and removed in onDestroy, so feed updates can arrive before any view
        // exists. updateViews then returns early because binding is null.
        newsFeedProvider?.addListener(this)
    }

    internal fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val newsFeedProvider = newsFeedProvider ?: return
        // Takes the userVisibleHint current at this point. It is skipped entirely when there is no
        // feed provider.
        viewModelUpdater =
            ViewModelUpdater(
                newsFeedProvider,
                this,
                userVisibleHint
            )
    }

    internal val mediaUploadHelper: WebViewMediaUploadHelper = WebViewMediaUploadHelper(this)

    /**
     * Listeners and the updater are stopped before the subscriptions are disposed and the
     * references dropped, so no callback reaches a half torn-down fragment.
     */
    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        disposeBag.dispose()

        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null

        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = MFragmentN3kListBinding.inflate(inflater, container, false)

        val context = requireContext()
        // The container is held only through a WeakReference.
        val adViewProvider =
            AdViewHandler(
                WeakReference(container),
                context = context
            )
        // A new ad provider is made for each view. If the page is already active, for example when
        // the view is recreated while selected, ads are made visible at once.
        bannerAdViewProvider =
            FrontSectionBannerAdViewProvider(
                context,
                adViewProvider,
                FrontSectionBannerAdStorage()
            )
        if (isActiveForTheUser) {
            bannerAdViewProvider?.setAdsAreVisible(true)
        }

        // If this page is already the current one, no page-change event will follow, so
        // onPageSelected is called directly to set the active state.
        FrontSectionChangeNotifierHolder.let {
            it.frontSectionChangeNotifier.addListener(this)
            if (it.frontSectionChangeNotifier.currentPage == position) {
                onPageSelected(position)
            }
        }

        return binding?.root
    }

    /**
     * The controller is kept until onDestroy. Its view subscriptions are cleared, not disposed, so
     * viewDisposeBag can be reused by the next onViewCreated.
     */
    override fun onDestroyView() {
        newsListController?.onDestroyView()
        newsListController?.run {
            viewDidDisappear()
        } ?: run {
            Log.warn("missed n3k viewDidDisappear event")
        }

        viewDisposeBag.clear()
        binding = null

        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering the fragment as component callbacks is what routes configuration changes
        // into onConfigurationChanged. onDetach unregisters before calling super, because
        // requireContext would throw after detach.
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()

        // mainContentAreaId combines the group and the position: group "sports" at position 2
        // gives "sports-2", and a null group at position 2 gives "group-2".
        val newsListController =
            News3000ListController(
                hostActivity = activity,
                userProfile = userProfile,
                newsFeedConfiguration = feedConfiguration,
                section = section ?: "",
                groupId = groupId,
                mainContentAreaId = "${groupId ?: "group"}-$position",
                newsListView = view,
                subscriptionIdentifier = newsFeedProvider?.url,
                newsFeedProvider = newsFeedProvider,
                isDynamicContent = isDynamicContent,
                bannerAdViewProvider = bannerAdViewProvider
            )

        newsListController.requestFeedRefreshObservable
            .subscribeBy {
                // A pull-to-refresh request runs RefreshAction when there is a connection and
                // NoInternetAction when there is not.
                runIfInternet(
                    context = context,
                    onPositive = RefreshAction(this),
                    onNegative = NoInternetAction(this)
                )
            }.disposeIn(viewDisposeBag)

        this.newsListController = newsListController

        // viewDidAppear is posted to run after the current pass of the view setup. It reads the
        // field at that later time and logs a warning if no controller is present.
        view.post {
            this.newsListController?.run {
                viewDidAppear()
            } ?: run {
                Log.warn("missed n3k viewDidAppear event")
            }
        }

        // Needs the controller's visible-articles stream, and ties the beacon subscription to this
        // view's lifetime.
        setUpImpressionBeacons(newsListController)

        newsListController.externalUrlOpenObservable
            .subscribeBy { uri ->
                context?.let { CommonIntentLauncher.openUrlInExternalBrowser(uri.toString(), it) }
            }.disposeIn(viewDisposeBag)
    }

    override fun onResume() {
        super.onResume()
        // Every resume, including the first one, triggers a feed refresh.
        startFeedUpdate()
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Posts beacons only for articles that become visible while the page is active. Nothing is set
     * up without a provider factory or beacon poster. Example: while active, visible [A,B] reports
     * [A,B], then [B,C] reports only [C]. While inactive, emissions are filtered out, so the last
     * active list remains the baseline.
     */
    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        data class CombinedValues(val isActive: Boolean, val articles: Collection<NewsArticle>)

        data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

        val initial =
            VisibleArticles(
                visible = emptyList(),
                new = emptyList()
            )

        val newsFeedProviderFactory = newsFeedProviderFactoryHolder.factory ?: return
        val poster = newsFeedProviderFactory.impressionBeaconPoster ?: return

        Observable
            .combineLatest(isActivePublisher, newsListController.visibleNewsArticlesObservable) { isActive, articles ->
                CombinedValues(isActive, articles)
            }.filter { it.isActive }
            .map { it.articles }
            // Only articles that were not visible in the previous emission count as new.
            .scan(initial) { acc, articles ->
                val alreadyVisibleIds = acc.visible.map { it.id }.toSet()
                val newArticles = articles.filter { it.id !in alreadyVisibleIds }
                VisibleArticles(
                    visible = articles,
                    new = newArticles
                )
            }.map { it.new }
            .subscribeBy(onNext = poster::impressionBeaconSubscriber)
            .disposeIn(viewDisposeBag)
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        // Pushes each view model from ViewModelUpdater into the controller. The model is dropped
        // when no controller exists yet.
        newsListController?.viewModel = viewModel
    }

    /**
     * A feed with an asset replaces the list with an alternate view. If the asset is unchanged and
     * that view is already showing with a presenter, only the context is refreshed. Otherwise the
     * old presenter is disposed, a new one is requested through the factory, and pull-to-refresh
     * is disabled. A feed without an asset tears the alternate view down and gives the feed to the
     * list.
     */
    private fun updateViews(
        newsFeed: NewsFeed,
        previousFeed: NewsFeed?
    ) {
        val binding = binding ?: return
        val alternateViewContainer = binding.mAlternateViewContainer
        val contentView = binding.mN3kContentView
        val scrollView = binding.mN3kContentScrollView
        val asset = newsFeed.asset
        if (asset != null) {
            // When there is no previous feed, a non-null asset always counts as changed.
            val assetChanged = newsFeed.asset != previousFeed?.asset
            val alternateViewVisible = alternateViewContainer.visibility == View.VISIBLE
            val purchaseFlowViewPresenter = purchaseFlowViewPresenter
            if (!assetChanged && alternateViewVisible && purchaseFlowViewPresenter != null) {
                purchaseFlowViewPresenter.updateContext()
            } else {
                purchaseFlowViewPresenter?.dispose(true)
                alternateViewContainer.visibility = View.VISIBLE
                contentView.visibility = View.GONE
                scrollView.visibility = View.GONE
                Provider.purchaseFlowViewPresenterFactory.last(
                    AlternateViewUpdate(
                        newsFeed,
                        alternateViewContainer,
                        this
                    )
                )
                binding.mNewsListRefreshContainer.isEnabled = false
            }
        } else {
            purchaseFlowViewPresenter?.dispose(true)
            purchaseFlowViewPresenter = null
            alternateViewContainer.removeAllViews()
            alternateViewContainer.visibility = View.GONE
            contentView.visibility = View.VISIBLE
            scrollView.visibility = View.VISIBLE
            newsListController?.onFeedUpdated(newsFeed)
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override fun getPosition(): Int = position

    /**
     * Tabs are matched by feed URL alone. A tab without a URL never matches.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    override fun onNewsFeedUpdated(
        url: String,
        newsFeed: NewsFeed?
    ) {
        // A null feed is ignored and does not replace latestNewsFeed.
        if (newsFeed == null) {
            return
        }
        // Views are updated before latestNewsFeed is overwritten, so the asset comparison sees the
        // previous feed.
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // For authorized sections, becoming visible triggers a refetch, so content matches the
        // current entitlements.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    /**
     * Ad visibility changes only when the page moves into or out of the selected state. The
     * current state is published on every call, even when it did not change.
     */
    override fun onPageSelected(page: Int) {
        if (isActiveForTheUser && getPosition() != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.setAdsAreVisible(false)
        } else if (!isActiveForTheUser && getPosition() == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.setAdsAreVisible(true)
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    companion object {
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"
        const val SECTION = "section"

        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false
        ): News3000Fragment {
            // These keys must match the ones read in onCreate and by feedConfiguration.
            val arguments =
                Bundle().apply {
                    putInt("position", position)
                    putParcelable("news_list_configuration", newsFeedClientConfiguration)
                    putString("group_id", groupId)
                    putString(SECTION, section)
                    putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
                }
            return News3000Fragment().apply {
                this.arguments = arguments
            }
        }
    }
}
