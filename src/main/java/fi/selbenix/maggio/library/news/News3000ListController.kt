/*
 * Binds a feed's articles to list cells in newsListView's RecyclerView and reports user actions
 * through subjects: pull-to-refresh requests, external URLs to open and the articles currently on
 * screen. Feeds arrive through viewModel or onFeedUpdated, which replace the article list and
 * rebind every cell. The host calls viewDidAppear and viewDidDisappear to keep section-front
 * visibility and the visible list in step, and calls onDestroyView to drop listeners, the adapter
 * and the saved-articles subscription. A tap opens dynamic content straight in the reader, or else
 * goes through the last article opener.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Configuration
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL

/**
 * Lists a feed's articles (kicker or section, title, date, list image) in newsListView's list. A tap
 * opens the article, or its external URL; pulling down asks for a refresh.
 */
@Suppress("UNUSED_PARAMETER")
class News3000ListController(
    private val hostActivity: Activity, private val userProfile: UserProfile,
    private val newsFeedConfiguration: NewsFeedClientConfiguration, section: String, private val groupId: String?,
    mainContentAreaId: String, newsListView: View, subscriptionIdentifier: String?,
    private val newsFeedProvider: NewsFeedProviderImpl? = null, private val isDynamicContent: Boolean = false,
    bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null, tabGroupDisplayName: String? = null,
) {
    /**
     * This is the source name put into NavigationSource.Section when an article is opened: the tab
     * group's display name when given, else the section.
     */
    private val sourceName = tabGroupDisplayName ?: section
    /**
     * Both views must exist in newsListView, because a missing id throws while the controller is
     * being built.
     */
    private val list = newsListView.findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view)!!
    private val refresh = newsListView.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)!!
    private val dateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(hostActivity)))
    /**
     * Holds the latest visible slice, so a new subscriber gets it at once; that is an empty list
     * before any feed is shown.
     */
    private val visibleArticles = BehaviorSubject.createDefault<List<NewsArticle>>(emptyList())
    /**
     * This is the feed currently bound, and both the adapter and publishVisibleArticles read it.
     */
    private var articles: List<NewsArticle> = emptyList()
    // Cells are drawn again when the saved set changes, also when a failed save puts it back.
    private val savedArticlesUpdates = FeedStylingControllerHolder.driverFactory?.invoke()?.savedArticles?.articles
        ?.observeOn(UiScheduler.scheduler)?.subscribe { list.adapter?.notifyDataSetChanged() }

    val requestFeedRefreshObservable = PublishSubject.create<Unit>()
    val externalUrlOpenObservable = PublishSubject.create<URL>()
    /**
     * Every scroll step publishes, so equal consecutive lists are dropped and observers hear only
     * real changes.
     */
    val visibleNewsArticlesObservable: Observable<List<NewsArticle>> = visibleArticles.distinctUntilChanged()

    /**
     * Setting a model also syncs the refresh spinner, and a model without a feed leaves the
     * current articles in place.
     */
    var viewModel = ViewModel(null, false)
        set(value) {
            field = value
            refresh.isRefreshing = value.isRefreshing
            value.feed?.let(::show)
        }

    /**
     * The layout manager must be a LinearLayoutManager, otherwise publishVisibleArticles returns
     * without publishing.
     */
    init {
        list.layoutManager = LinearLayoutManager(hostActivity)
        list.adapter = Adapter()
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = publishVisibleArticles()
        })
        // The spinner keeps turning until a viewModel with isRefreshing false is set, for example
        // by onFeedUpdated.
        refresh.setOnRefreshListener { requestFeedRefreshObservable.onNext(Unit) }
    }

    /**
     * This also ends any refresh in progress, because the new model has isRefreshing false.
     */
    fun onFeedUpdated(feed: NewsFeed) {
        viewModel = ViewModel(feed, false)
    }

    fun scrollToTop() = list.scrollToPosition(0)

    /**
     * Marks this feed's section front visible and publishes the articles on screen right away.
     */
    fun viewDidAppear() {
        Provider.sectionFrontVisibilityTracker.setSectionFrontVisible(newsFeedConfiguration.url, true)
        publishVisibleArticles()
    }

    /**
     * While the view is hidden, observers see no visible articles.
     */
    fun viewDidDisappear() {
        Provider.sectionFrontVisibilityTracker.setSectionFrontVisible(newsFeedConfiguration.url, false)
        visibleArticles.onNext(emptyList())
    }

    /**
     * Disposes the saved-set subscription and detaches the adapter and listeners, so the list and
     * the refresh view stop calling into this controller.
     */
    fun onDestroyView() {
        savedArticlesUpdates?.dispose()
        list.clearOnScrollListeners()
        list.adapter = null
        refresh.setOnRefreshListener(null)
    }

    /**
     * Rebinds the cells so they are drawn again for the new configuration.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        list.adapter?.notifyDataSetChanged()
    }

    private fun show(feed: NewsFeed) {
        articles = feed.articles
        list.adapter?.notifyDataSetChanged()
        // Posted so the visible range is read after the list has laid out the new items; read at
        // once, it could still reflect the old layout.
        list.post { publishVisibleArticles() }
    }

    /**
     * The last position is made exclusive and clamped to articles.size. For example, with
     * positions 3 to 5 visible out of 10, the slice is subList(3, 6); with nothing laid out, the
     * first position is -1 and the list is empty.
     */
    private fun publishVisibleArticles() {
        val layoutManager = list.layoutManager as? LinearLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = minOf(layoutManager.findLastVisibleItemPosition() + 1, articles.size)
        visibleArticles.onNext(if (first < 0) emptyList() else articles.subList(first, last).toList())
    }

    private fun open(article: NewsArticle) {
        // An article with an external browser URL is only reported through
        // externalUrlOpenObservable and is not opened here.
        article.externalBrowserUrl?.let { return externalUrlOpenObservable.onNext(it) }
        val source = NavigationSource.Section(sourceName)
        val provider = newsFeedProvider
        // Dynamic content opens straight in the reader with this controller's provider as its
        // feed; without a provider, it falls back to the article opener.
        if (isDynamicContent && provider != null) {
            NewsArticleFragment.pushNewsArticleFragment(
                hostActivity, userProfile, newsFeedConfiguration.articlesDisplayConfiguration, source, article,
                groupId, false, false, true, NewsArticleFragment.DynamicFeedContent(provider)
            )
        } else {
            // Other articles are opened by publisher id with the group id and source of this list.
            Provider.newsArticleOpenerFactory.last {
                it.newArticleOpener().openArticleId(article.publisherId, groupId, source, false, false, null)
            }
        }
    }

    /**
     * An inner class, so it reads the controller's current articles; replacing them and calling
     * notifyDataSetChanged is what updates the list.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = articles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.m_news_list_item, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val article = articles[position]
            val view = holder.itemView
            // Null or empty text hides its view so the cell collapses; for example, an article
            // without a date shows no date line.
            fun showText(id: Int, value: String?) = view.findViewById<TextView>(id)!!.let {
                it.text = value
                it.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            // Falls back to the section title when the article has no kicker.
            showText(R.id.m_news_item_kicker, article.kicker ?: article.sectionTitle)
            showText(R.id.m_news_item_title, article.title)
            showText(R.id.m_news_item_date, dateFormatter.formatDate(article))
            val image = view.findViewById<ImageView>(R.id.m_news_item_image)!!
            val imageUrl = article.listImageUrl
            // Cleared first so a recycled cell doesn't show the previous article's image while the
            // new one loads.
            image.setImageDrawable(null)
            image.visibility = if (imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (!imageUrl.isNullOrEmpty()) {
                // The tag records which URL this cell wants now, and a result that arrives after
                // the cell was rebound to another article fails the tag check and is dropped.
                image.tag = imageUrl
                // An image cached for offline reading is taken from the news cache.
                newsCacheImage(Provider.newsCache.single) { it?.cachedAsset(imageUrl) }.subscribe { bitmap ->
                    if (image.tag != imageUrl) return@subscribe
                    // When the cache gives no bitmap, Picasso loads the URL into the view.
                    bitmap.value?.let(image::setImageBitmap) ?: Picasso.get().load(imageUrl).into(image)
                }
            }
            // The save toggle of the articles the app registered for the list's cells.
            val savedArticles = FeedStylingControllerHolder.driverFactory?.invoke()?.savedArticles
            val save = view.findViewById<CheckBox>(R.id.m_news_item_save)!!
            // The save toggle shows only when saved articles are configured, that is, when their
            // articles observable is non-null.
            save.visibility = if (savedArticles?.articles == null) View.GONE else View.VISIBLE
            save.isChecked = savedArticles?.isSaved(article.publisherId) == true
            save.setOnClickListener {
                savedArticles?.toggle(article.publisherId)
                // Rebinds this cell at once so the checkbox shows the toggled state, while the
                // saved-set subscription redraws every cell when the set itself changes.
                notifyItemChanged(holder.adapterPosition)
            }
            view.setOnClickListener { open(article) }
        }
    }
}
