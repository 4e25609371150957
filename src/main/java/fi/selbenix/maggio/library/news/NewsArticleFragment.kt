/*
 * Shows an ArticleSwiperContent as a ViewPager of article web views below a top bar; the
 * companion's present sets the content, start index and options before handing the fragment to the
 * fragment presenter. Each page shown loads its article through the news networking provider,
 * updates the share button, and gives a PaywallPageHandler a paywall view model, either at once or
 * after the paywall decides. Decisions are kept by publisher id so pages created later can apply
 * them, and a page's web view stays hidden while a paywall or paywall overlay file blocks it.
 * Pages, their paywall presenters and the subscriptions are torn down in destroyItem and
 * onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import java.util.Locale

/** The article reader: pages of article web views to swipe through, under a top bar with Back and Share. */
class NewsArticleFragment : Fragment() {

    /** A feed no tab shows, such as search results. */
    class DynamicFeedContent(val feedProvider: NewsFeedProviderImpl)

    /**
     * Set by present before the fragment is shown; without content there are no pages.
     */
    private var content: ArticleSwiperContent? = null
    /**
     * This is the first page shown, which is 0 when the article wasn't found in the content.
     */
    private var startIndex = 0
    private var allowUserZoom = false
    private var showBackButton = true
    private var pager: ViewPager? = null
    private var shareButtonVisible = false
    private var topBarTitle: String? = null
    /**
     * These are the live pages by publisher id, added in instantiateItem and removed in
     * destroyItem and onDestroyView.
     */
    private val pages = hashMapOf<String, WebViewHolder>()
    /**
     * Holds the presenter drawn over each article, which is disposed whenever the article gets a
     * new decision or its page goes.
     */
    private val paywallPresenters = hashMapOf<String, PurchaseFlowViewPresenter>()
    /**
     * Keeps the latest paywall decision per article even after its page is destroyed. A recreated
     * page gets it back, and the closed event reads it to tell whether a meter overlay was shown.
     */
    private val paywallViewModels = hashMapOf<String, ViewModel>()
    private val disposeBag = CompositeDisposable()
    private val articles get() = content?.articles.orEmpty()

    lateinit var navigationSource: NavigationSource
    var analyticsRequestedAccessForArticle: NewsArticle? = null
    val previousAnalyticsDataTracker get() = PreviousScreenAnalyticsDataTrackerHolder.tracker
    val eventListener get() = this

    /**
     * Builds the root by hand: the top bar binding goes first, then the pager takes the remaining
     * height through weight 1.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = pageRoot(inflater.context)
        MButtonsTabbarContentBinding.inflate(inflater, root, true)
        val pager = ViewPager(inflater.context)
        root.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        pager.adapter = Pages()
        // The page listener is added after this call, so the start page gets no onPageSelected and
        // onViewCreated handles it instead.
        pager.setCurrentItem(startIndex, false)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = onPageShown(position)
        })
        this.pager = pager
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshTopBar()
        onPageShown(startIndex)
        // When the entitlements change, the paywall decides again on the page in view.
        Provider.entitlementsProvider.get()?.entitlementsUpdate?.subscribe { checkPaywallAgain() }?.disposeIn(disposeBag)
    }

    /**
     * The closed event is written before the pager is cleared, because currentArticle reads the
     * pager's position.
     */
    override fun onDestroyView() {
        currentArticle()?.let(::writeClosedEvent)
        // Ends pending paywall checks and the entitlements subscription before the pages are taken
        // down.
        disposeBag.clear()
        paywallPresenters.values.forEach { it.dispose(true) }
        paywallPresenters.clear()
        pages.values.forEach { it.webView.destroy() }
        pages.clear()
        pager = null
        super.onDestroyView()
    }

    /**
     * Gives null when there is no pager, since its index is then -1, and also for a position
     * outside the articles.
     */
    fun currentArticle(): NewsArticle? = articles.getOrNull(pager?.currentItem ?: -1)

    /** Shows the paywall or overlay page over the article; paywalled content stays hidden. */
    fun updatePaywall(viewModel: ViewModel, article: NewsArticle) {
        // The decision is kept even when the article has no page yet, and the article's old
        // presenter is disposed either way.
        paywallViewModels[article.publisherId] = viewModel
        paywallPresenters.remove(article.publisherId)?.dispose(true)
        val page = pages[article.publisherId] ?: return
        val blocked = viewModel.paywallFile != null || viewModel.paywallOverlayFile != null
        // Only a paywall or paywall overlay file hides the web view; a meter overlay is drawn over
        // content that stays visible.
        page.webView.visibility = if (blocked) View.INVISIBLE else View.VISIBLE
        // The order of precedence is paywall, then paywall overlay, then meter overlay, and with
        // none of the three only the article is shown.
        val file = viewModel.paywallFile ?: viewModel.paywallOverlayFile ?: viewModel.meterOverlayFile ?: return
        // The presenter is stored under the article so the next update or destroyItem can dispose
        // of it.
        Provider.purchaseFlowViewPresenterFactory.last {
            paywallPresenters[article.publisherId] = it.create(file, page.containingView)
        }
    }

    /**
     * Uses the pager's current item as the page index, or 0 when there is no pager.
     */
    fun onNavigatedToPageWithOverlay(article: NewsArticle) = writeArticleEvent("Article: opened with overlay", article, pager?.currentItem ?: 0)

    fun analyticsSendOnNavigatedToPage(article: NewsArticle, pageIndex: Int) = writeArticleEvent("Article: opened", article, pageIndex)

    fun updateTopBarWithArticle(article: NewsArticleFeedArticle) {
        topBarTitle = article.title
        // Posted to the view's UI thread, and skipped while there is no view.
        view?.post { refreshTopBar() }
    }

    internal fun setShareButtonVisible(visible: Boolean) {
        shareButtonVisible = visible
        view?.post { refreshTopBar() }
    }

    /**
     * Rebuilds the whole bar from state: Share only while shareButtonVisible, the article title
     * when known and otherwise the Back title mode, and a back action only when showBackButton is
     * set.
     */
    private fun refreshTopBar() {
        setupTopBarInView(
            view ?: return, null, if (shareButtonVisible) listOf("Share") else emptyList(),
            topBarTitle?.let { TopBarTitleMode.Title(it) } ?: TopBarTitleMode.Back,
            callbacks = mapOf("Share" to ::shareCurrentArticle),
            onBackButtonClicked = if (showBackButton) parentFragmentManager::popBackStack else null
        )
    }

    private fun shareCurrentArticle() {
        val article = currentArticle() ?: return
        share(NewsArticleIdentification(article.publisherId, article.contentHash), requireContext())
    }

    /**
     * Ignores indexes outside the articles, and the share button check runs in the view
     * lifecycle's scope, so it ends with the view.
     */
    private fun onPageShown(index: Int) {
        val article = articles.getOrNull(index) ?: return
        viewLifecycleOwner.lifecycleScope.launch { updateShareButtonVisibility() }
        Provider.newsNetworking.last(SectionArticleLoader(article, this))
        val handler = PaywallPageHandler(this, article, index)
        // Without a paywall, the page is shown and counted at once.
        if (Provider.paywall.value == null) handler(ViewModel()) else checkPaywall(article, handler)
    }

    /**
     * Runs when the entitlements change and applies the new decision to the page in view through
     * updatePaywall.
     */
    private fun checkPaywallAgain() {
        val article = currentArticle() ?: return
        checkPaywall(article) { updatePaywall(it, article) }
    }

    /**
     * The decision is delivered on the UI thread, while a failure is only logged and the page
     * keeps its current state. Nothing happens without a paywall, and the subscription ends with
     * disposeBag.
     */
    private fun checkPaywall(article: NewsArticle, onDecided: (ViewModel) -> Unit) {
        Provider.paywall.value?.viewModelForArticle(article)
            ?.observeOn(UiScheduler.scheduler)
            ?.subscribeBy(
                onSuccess = onDecided,
                onError = { Log.warn("Paywall check failed for $article: $it") }
            )?.disposeIn(disposeBag)
    }

    private fun writeClosedEvent(article: NewsArticle) {
        // For example, 5 free articles with 2 left reports 2 left and 3 used of 5. Without a
        // config or a paywall, both numbers default to 0, and metered is true only when this
        // article's last decision had a meter overlay.
        val freeArticles = Provider.userProfile.appConfig?.paywallConfiguration?.newsPaywallMeterConfig?.freeArticles ?: 0
        val left = Provider.paywall.value?.freeArticlesLeft ?: 0
        val metered = paywallViewModels[article.publisherId]?.meterOverlayFile != null
        onArticlesViewClosed(article, navigationSource, Gesture.BACK, article.sectionTitle.orEmpty(), left, freeArticles - left, freeArticles, metered)
    }

    /**
     * The navigation source is lower-cased with Locale.ROOT so the value doesn't change with the
     * device language.
     */
    private fun writeArticleEvent(name: String, article: NewsArticle, pageIndex: Int) {
        val event = Event.create(name)
            .withAttribute("NavigationSource", navigationSource.toString().lowercase(Locale.ROOT))
            .withAttribute("PageIndex", pageIndex)
        LibraryAnalytics.write(libraryEventWithArticleParameters(event, article.publisherId, article.contentHash))
    }

    private inner class Pages : PagerAdapter() {
        private val webViewFactory = ArticleWebViewFactory(requireContext(), allowUserZoom)
        private val baseUrl = content?.overrideContentPath?.let { "file://$it/" }

        override fun getCount() = articles.size

        /**
         * instantiateItem returns the holder, so a view belongs to an item when it is that
         * holder's containingView.
         */
        override fun isViewFromObject(view: View, item: Any) = view === (item as WebViewHolder).containingView

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val article = articles[position]
            val holder = webViewFactory.createWebViewWrapper(article.publisherId)
            val webView = holder.webView
            // With a paywall, the page stays hidden until the paywall has decided on it.
            if (Provider.paywall.value != null) webView.visibility = View.INVISIBLE
            webView.webViewClient = UniversalLinkClient(article)
            val externalUrl = article.contentExternalUrl
            // The external URL is loaded only when the article asks for it and has one; otherwise
            // the article's HTML document loads, or an empty one if it has none.
            if (article.shouldBeLoadedFromExternalUrl() && externalUrl != null) webView.loadUrl(externalUrl)
            else webView.loadDataWithBaseURL(baseUrl, article.getContentHTMLDocument().orEmpty(), "text/html", "UTF-8", null)
            container.addView(holder.containingView)
            // Registered before the stored decision is applied, because updatePaywall looks the
            // page up here.
            pages[article.publisherId] = holder
            // The paywall may have decided before the page was made.
            paywallViewModels[article.publisherId]?.let { updatePaywall(it, article) }
            return holder
        }

        /**
         * Undoes instantiateItem: it removes the view, disposes the article's paywall presenter,
         * destroys the web view and forgets the page.
         */
        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val holder = item as WebViewHolder
            container.removeView(holder.containingView)
            paywallPresenters.remove(holder.publisherId)?.dispose(true)
            holder.webView.destroy()
            pages.remove(holder.publisherId)
        }
    }

    companion object {
        /** Swipes through the group's feeds or the dynamic content; false when not presented. */
        fun pushNewsArticleFragment(
            activity: Activity, userProfile: UserProfile, displayConfiguration: ArticlesDisplayConfiguration?,
            navigationSource: NavigationSource, article: NewsArticle, groupId: String?, forceSingleArticle: Boolean,
            updateFrontTab: Boolean, showBackButton: Boolean, dynamicFeedContent: DynamicFeedContent? = null,
        ): Boolean {
            // Shows one article when forced to or when the article disables swiping, and its uuid
            // is passed along only in that case.
            val single = forceSingleArticle || article.swipeDisabled
            // Dynamic content takes precedence over the group's feeds.
            val content = dynamicFeedContent?.let { swiperContent(it) }
                ?: swiperContent(userProfile, groupId, article.sourceFeedUrl, single, if (single) article.uuid() else null)
            // The front tab is switched to the group before the reader is presented.
            if (updateFrontTab && groupId != null) LibraryActivity.goToTab(groupId)
            return present(activity, content, article, displayConfiguration, navigationSource, showBackButton)
        }

        /**
         * The remote article is shown alone, always with a back button.
         */
        @Suppress("UNUSED_PARAMETER")
        fun pushNewsArticleFragmentForRemoteArticle(
            activity: Activity, remoteArticle: NewsArticle, displayConfiguration: ArticlesDisplayConfiguration?,
            navigationSource: NavigationSource, updateFromTab: Boolean, userProfile: UserProfile,
        ): Boolean = present(
            activity, ArticleSwiperContent(listOf(remoteArticle)), remoteArticle, displayConfiguration, navigationSource, true
        )

        private fun present(
            activity: Activity, content: ArticleSwiperContent, article: NewsArticle,
            displayConfiguration: ArticlesDisplayConfiguration?, navigationSource: NavigationSource, showBackButton: Boolean,
        ): Boolean {
            val presenter = Provider.fragmentPresenter.value
            // Callers get false when there is no fragment presenter or the activity is finishing.
            if (presenter == null || activity.isFinishing) return false
            // Articles are matched by id. For example, an article at position 4 of 10 starts the
            // pager at 4, and an article that isn't found is shown alone at index 0.
            val index = content.articles.indexOfFirst { it.id == article.id }
            val fragment = NewsArticleFragment()
            fragment.content = if (index < 0) ArticleSwiperContent(listOf(article)) else content
            fragment.startIndex = maxOf(index, 0)
            fragment.allowUserZoom = displayConfiguration?.allowUserZoom == true
            fragment.navigationSource = navigationSource
            fragment.showBackButton = showBackButton
            presenter.presentFragment(fragment, "news article")
            return true
        }
    }
}

/** A white page over the library; taps don't reach the library under it. */
internal fun pageRoot(context: Context) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Color.WHITE)
    isClickable = true
}

/** Links in the article that the universal link parser knows open in the app. */
private class UniversalLinkClient(private val article: NewsArticle) : WebViewClient() {
    @Deprecated("Still called on every API level by the default of its successor")
    override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
        val opener = Provider.universalLinkOpener.value ?: return false
        if (!opener.isUniversalLink(link)) return false
        val identification = NewsArticleIdentification(article.publisherId, article.contentHash)
        // The open result is ignored, so the link is treated as handled either way.
        opener.tryToOpenUniversalLink(link, NavigationSource.Article(article.title), identification) {}
        return true
    }

    // The client context that the page's ads read.
    override fun onPageFinished(view: WebView, url: String?) {
        // Runs after every finished load, and the script it produces is evaluated in the same web
        // view on the UI thread; a failure is only logged.
        generateMraidInjectionContext(article.publisherId, article.contentHash, null)
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onSuccess = { view.evaluateJavascript(it, null) },
                onError = { Log.warn("No injection context for $article: $it") }
            )
    }
}
