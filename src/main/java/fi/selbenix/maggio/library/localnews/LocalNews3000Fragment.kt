/*
 * Hosts a local-news screen for one tab group that switches between an editor of the chosen feeds
 * and a news list built from them. onCreate resolves the group config, starts a local article HTTP
 * server and builds the feed interactor. onCreateView inflates the toolbar and hands the content
 * frame to the editor presenter. After layout, updateViews opens the editor when it was left open
 * or no feeds are chosen, and otherwise showNews builds the list controller. The interactor
 * reports back through onUpdateContent and onFailUpdatingContent, which hop to the UI thread,
 * while notifier events and pull-to-refresh both re-run the interactor.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UpdateNewsFeedsNotifier
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executors

public class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    UpdateNewsFeedsNotifier.UpdateNewsFeedsNotifierListener,
    ComponentCallbacks2 {
    /**
     * Read from the same argument as the group config; the list controller falls back to "local"
     * when it is null.
     */
    private var tabGroupId: String? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> =
        Provider.tabGroupConfigProvider
    private var localeContext: LocaleContext = LocaleContextHolder.localeContext

    private var localNewsListViewController: News3000ListController? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null

    private var container: FrameLayout? = null
    private var rootView: View? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private var interactor: LocalNewsFeedInteractor? = null
    /**
     * Holds the list controller subscriptions made in showNews; it is cleared when the view ends
     * so they do not outlive that list.
     */
    private var disposeBag = CompositeDisposable()
    private var userProfile = Provider.userProfile
    private var uiConfiguration = userProfile.uiConfiguration
    /**
     * Created and started in onCreate and stopped in onDestroy; the editor presenter needs it, so
     * onCreateView relies on onCreate having run first.
     */
    private var httpServer: NewsArticleHttpServer? = null

    private var localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> =
        Provider.localNewsFeedIdListManager
    private var updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here makes the context deliver configuration and memory callbacks to this
        // fragment; onDetach undoes it before the context is let go.
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the provider answers later rather than inside this call, tabGroupConfig is still null
        // at the next steps and no interactor is made.
        tabGroupConfigProvider.get { provider ->
            tabGroupConfig = provider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }
        httpServer = NewsArticleHttpServer(
            assetPackDirFileProvider = { AssetPackHolder.assetPack?.assetsDir },
            mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        ).apply {
            start()
        }
        // The interactor exists only when a config is known; every later interactor?.update() does
        // nothing otherwise.
        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it).apply {
                addListener(this@LocalNews3000Fragment)
            }
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        // The listener stays registered until onDestroy, including while the fragment has no view.
        updateNewsFeedsNotifier.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)
        this.container = binding.mLocalNewsContent
        binding.localNewsToolbar.apply {
            editButton = this.mLocalNewsEditButton
            title = this.mLocalNewsTitle
            editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
            title?.text = tabGroupConfig?.name ?: ""
            editButton?.setOnClickListener(this@LocalNews3000Fragment)
        }

        // Without a config no presenter is built, so the edit button and showEditor only disable
        // the button and set the flag.
        tabGroupConfig?.let { groupConfig ->
            this.localNewsEditorPresenter = LocalNewsEditorPresenter(
                groupConfig,
                httpServer!!,
                this.container!!,
                AssetPackHtmlProvider
            )
        } ?: Log.error("Tab group config not set")
        localNewsEditorPresenter?.setListener(this)
        rootView = binding.root
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Deferred with post so the editor or list is built after onViewCreated returns and the
        // view is attached.
        view.post {
            updateViews()
        }
    }

    override fun onClick(v: View?) {
        showEditor()
    }

    /**
     * The editor calls this when it closes; forceRefresh asks for a new fetch and a scroll back to
     * the top.
     */
    override fun onCloseButtonClicked(forceRefresh: Boolean) {
        isEditorVisible = false
        updateViews(forceRefresh)
    }

    override fun onDestroyView() {
        container = null
        editButton = null
        title = null
        // The list is bound to this view and ends with it; a later view builds its own in showNews.
        localNewsListViewController?.onDestroyView()
        localNewsListViewController?.viewDidDisappear()
            ?: Log.warn("missed n3k viewDidDisappear event - local")
        localNewsListViewController = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        updateNewsFeedsNotifier.removeListener(this)
        // Stops the server started in onCreate; the presenter built on it goes with the view
        // before this runs.
        httpServer?.stop()
        disposeBag.clear()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a list that already exists receives the new configuration; the editor gets nothing
        // here.
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    public override fun onTrimMemory(level: Int) {
    }

    /* N3K interface - start */
    override fun onUpdateContent(feed: NewsFeed) {
        // Records which of the user's tabs are selected for this group. Example: selected ids [b,
        // a] and user tabs [a, b, c] store [a, b], following the user's tab order, not the
        // selection order.
        tabGroupId?.let { id ->
            val selectedIds = localNewsFeedIdListManager.get()?.ids ?: emptyArray()
            val configs = userProfile.tabConfigurations
            val currentConfigurations = ArrayList<TabConfiguration>()
            configs?.let {
                for (config in configs) {
                    if (selectedIds.contains(config.identifier)) {
                        currentConfigurations.add(config)
                    }
                }
            }
            CurrentTabListHolder.tabsConfiguration
                .put(id, currentConfigurations.toTypedArray())
        }
        // The feed is delivered on the UI thread; if the activity is gone or no list exists yet,
        // the update is dropped.
        activity?.runOnUiThread {
            localNewsListViewController?.onFeedUpdated(feed)
        }
    }

    override fun onFailUpdatingContent(error: Exception) {
        // The list stops refreshing and keeps what it shows; pulling it tries again.
        activity?.runOnUiThread {
            localNewsListViewController?.let { it.viewModel = ViewModel(it.viewModel.feed, false) }
        }
    }

    /* N3K interface - end */

    /* Local N3K Interface */

    override fun feedsUpdated() {
        // Called by UpdateNewsFeedsNotifier; it refetches without touching the view, and the
        // result arrives through onUpdateContent.
        interactor?.update()
    }

    private fun updateViews(forceRefresh: Boolean = false) {
        // The choice runs in this callback while the forceRefresh block below runs right away, so
        // the refresh may be applied to a list before the callback decides what to show.
        localNewsFeedIdListManager.get { localNewsFeedIds ->
            removeEditor()
            if (isEditorVisible) {
                showEditor()
            } else if (localNewsFeedIds.ids.isEmpty()) {
                showEditor()
            } else {
                showNews()
            }
        }
        // Example: closing the editor with forceRefresh true starts a fetch, shows the list as
        // refreshing with no feed, and scrolls it to the top.
        if (forceRefresh) {
            interactor?.update()
            localNewsListViewController?.viewModel =
                ViewModel.newRefreshingViewModel(null)
            localNewsListViewController?.scrollToTop()
        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun disableEditButton() {
        editButton?.apply {
            isEnabled = false
            setTextColor(0xFFCCCCCC.toInt()) // Paint this grey
        }
    }

    private fun enableEditButton() {
        editButton?.apply {
            isEnabled = true
            // With no accent color set, the text keeps the grey from disableEditButton even though
            // the button works again.
            uiConfiguration.colorsConfiguration.colorAccent?.let {
                setTextColor(it.colorForCurrentTheme(editButton?.context))
            }
        }
    }

    private fun showEditor() {
        localNewsFeedIdListManager.get { localNewsFeedIdList: LocalNewsFeedIdListManager ->
            disableEditButton()
            isEditorVisible = true
            // With no feeds chosen, the editor opens on its empty-list screen instead of the
            // regular editor.
            val screen =
                if (localNewsFeedIdList.ids.isEmpty()) Screen.EMPTY_IDS_LIST else Screen.EDITOR
            localNewsEditorPresenter?.openEditorAt(screen)
        }
    }

    private fun showNews() {
        enableEditButton()
        // The list controller is built once for each view. Later calls only re-enable the edit
        // button and keep the existing list and subscriptions.
        if (this.localNewsListViewController == null) {
            // Any missing piece returns early and leaves the controller null, so a later
            // updateViews tries again.
            val activity = activity ?: return
            val localNewsFeedIdList = localNewsFeedIdListManager.get() ?: return
            val selectedIds = localNewsFeedIdList.ids ?: return
            // Uses the first of the user's tabs, in userProfile order, whose identifier is
            // selected; other selected tabs do not change the feed config.
            var targetTabConfiguration: TabConfiguration? = null
            val configs = userProfile.tabConfigurations
            if (configs != null) {
                for (config in configs) {
                    if (selectedIds.contains(config.identifier)) {
                        targetTabConfiguration = config
                        break
                    }
                }
            }
            val tabConfiguration = targetTabConfiguration ?: return
            val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return
            val rootView = rootView ?: return

            val listViewController = News3000ListController(
                activity,
                userProfile,
                newsFeedConfig,
                this.tabGroupId ?: "local",
                this.tabGroupId,
                "id = \"${(this.tabGroupId ?: "local")}",
                rootView,
                null,
                tabGroupDisplayName = this.tabGroupConfig?.name,
            )
            localNewsListViewController = listViewController
            // Pull-to-refresh from the list asks the interactor for a new feed.
            listViewController.requestFeedRefreshObservable
                .subscribeBy { interactor?.update() }
                .disposeIn(disposeBag)

            // Shown as refreshing before the first fetch starts, so the list is not blank while
            // waiting.
            listViewController.viewModel = ViewModel.newRefreshingViewModel(null)

            listViewController.viewDidAppear()
            interactor?.update()

            // External links open in a browser only while the fragment still has a context.
            listViewController.externalUrlOpenObservable
                .subscribeBy { externalUrl ->
                    val context: Context? = context
                    if (context != null) {
                        CommonIntentLauncher.openUrlInExternalBrowser(externalUrl.toString(), context)
                    }
                }
                .disposeIn(disposeBag)
        }
    }

    companion object {

        /**
         * Kept in the companion, so the flag is shared by all instances and survives recreating
         * the fragment in the same process.
         */
        private var isEditorVisible: Boolean = false

        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The name is read back in onCreate as both the config lookup key and tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment {
            return LocalNews3000Fragment().apply {
                arguments = Bundle().apply {
                    putString(TAB_GROUP_NAME_KEY, tabGroupName)
                }
            }
        }
    }
}
