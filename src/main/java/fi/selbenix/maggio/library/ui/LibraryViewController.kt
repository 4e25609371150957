/*
 * Builds the library's tab UI in code and switches between its pages. The init block turns the tab
 * config, grouped or not, into bottom tabs that each hold a list of pages, builds a vertical host
 * with the top bar, a row of page tabs and a page container, and fills the bottom navigation menu.
 * A bottom tab selection runs showBottomTab, which rebuilds the page-tab row and calls showPage.
 * showPage adds each page's fragment once, tagged by its position, and hides the previous one.
 * showTab and showProduct select through the menus, so the same listeners run as for a tap.
 */
package fi.selbenix.maggio.library.ui

import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import java.util.UUID

/**
 * The library's tabs in the activity's fragment container: one bottom tab per tab group (or per
 * tab without groups); a group's tabs are pages under a row of page tabs. Above them, the top bar.
 */
class LibraryViewController(
    private val activity: FragmentActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    @Suppress("UNUSED_PARAMETER") bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    private val hasEditions: Boolean,
) : LibraryPageScroller {

    /**
     * position is unique across all bottom tabs because nextPosition counts across every group; it
     * forms the fragment tag and is what the notifier and News3000Fragment receive. tab is null
     * for an editable-feed page, and create runs only when no fragment with the page's tag exists
     * yet.
     */
    private class Page(val title: String, val position: Int, val tab: TabConfiguration?, val create: () -> Fragment)

    private class BottomTab(val name: String, val pages: List<Page>)

    /**
     * The top bar is inflated into host here, before init adds pageTabs and pageContainer, so the
     * vertical order is top bar, page tabs, then pages.
     */
    private val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val topBar = MButtonsTabbarContentBinding.inflate(activity.layoutInflater, host, true)
    private val pageTabs = TabLayout(activity)
    /**
     * The generated id lets fragment transactions target this container.
     */
    private val pageContainer = FrameLayout(activity).apply { id = View.generateViewId() }
    /**
     * The next free page position, taken in config order, so the first page made is 0; a tab that
     * page() rejects takes none.
     */
    private var nextPosition = 0
    private val bottomTabs: List<BottomTab>
    private var currentTab: BottomTab? = null
    private var currentPage: Page? = null

    /**
     * tab.position indexes currentTab.pages because showBottomTab adds the page tabs in the same
     * order and sets currentTab before it attaches this listener.
     */
    private val pageListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = showPage(currentTab!!.pages[tab.position])
        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = scrollCurrentPageToTop()
    }

    init {
        // Without groups, each usable tab becomes its own bottom tab named after its page title,
        // and the whole tab list is stored under NO_GROUP.
        bottomTabs = if (tabGroups == null) {
            CurrentTabListHolder.tabsConfiguration[NO_GROUP] = tabConfigurations.toTypedArray()
            tabConfigurations.mapNotNull { tab -> page(tab, NO_GROUP)?.let { BottomTab(it.title, listOf(it)) } }
        } else {
            tabGroups.map { group ->
                val name = group.name ?: ""
                // Ids resolve in the group's order; an unknown id is dropped, and with duplicate
                // identifiers the first configuration wins.
                val tabs = group.tabIds.orEmpty().mapNotNull { id -> tabConfigurations.firstOrNull { it.identifier == id } }
                CurrentTabListHolder.tabsConfiguration[name] = tabs.toTypedArray()
                // An editable-feed group is a single local-news page with no TabConfiguration, so
                // showTab can reach it only by the group's name.
                val pages = if (group.type == TabGroupConfig.Type.EDITABLE_FEED) {
                    listOf(Page(name, nextPosition++, null) { LocalNews3000Fragment.create(name) })
                } else {
                    tabs.mapNotNull { page(it, name) }
                }
                BottomTab(name, pages)
            }
        }.filter { it.pages.isNotEmpty() }.take(bottomNavigationView.maxItemCount)

        val match = ViewGroup.LayoutParams.MATCH_PARENT
        host.addView(pageTabs, match, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Zero height with weight 1 gives the pages all the height left under the page tabs.
        host.addView(pageContainer, LinearLayout.LayoutParams(match, 0, 1f))
        // Index 0 puts the host under the container's other children, so those stay drawn on top
        // of it.
        activity.findViewById<ViewGroup>(R.id.m_library_fragment_container)!!.addView(host, 0, ViewGroup.LayoutParams(match, match))

        // The menu item id is the bottom tab's index; the selection listener and select() both
        // rely on that.
        bottomTabs.forEachIndexed { index, tab -> bottomNavigationView.menu.add(Menu.NONE, index, index, tab.name) }
        // The bottom bar is hidden when there is one tab or none.
        bottomNavigationView.visibility = if (bottomTabs.size > 1) View.VISIBLE else View.GONE
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            showBottomTab(bottomTabs[item.itemId])
            true
        }
        bottomNavigationView.setOnNavigationItemReselectedListener { scrollCurrentPageToTop() }
        // The first tab is shown directly, not through the listener; with no tabs, currentTab and
        // currentPage stay null.
        bottomTabs.firstOrNull()?.let(::showBottomTab)
    }

    /**
     * Title falls back to the identifier. Checks run in order: a news feed wins, then product tags
     * but only when editions exist, then the bookmarks and settings types. Any other tab gives
     * null without taking a position, so tabs [feed, unknown, settings] get positions 0 and 1.
     */
    private fun page(tab: TabConfiguration, groupId: String): Page? {
        val title = tab.name ?: tab.identifier
        // Captured before the increment so the lambda keeps this page's position.
        val position = nextPosition
        val feed = tab.newsFeedConfig
        val productTags = tab.mainProductTags
        val create: () -> Fragment = when {
            feed != null -> { { News3000Fragment.newInstance(position, feed, groupId, title) } }
            productTags != null && hasEditions -> { { LatestEditionsFragment.newInstance(LatestEditionsFragmentConfig(productTags), position) } }
            tab.type == "bookmarks" -> { { EditionBookmarksFragment() } }
            tab.type == "settings" -> { { SettingsPageFragment.newInstance() } }
            else -> return null
        }
        nextPosition++
        return Page(title, position, tab, create)
    }

    private fun showBottomTab(tab: BottomTab) {
        currentTab = tab
        // The listener is detached while the tabs are rebuilt so adding them doesn't call
        // showPage; it is called once below instead.
        pageTabs.removeOnTabSelectedListener(pageListener)
        pageTabs.removeAllTabs()
        tab.pages.forEach { pageTabs.addTab(pageTabs.newTab().setText(it.title)) }
        pageTabs.addOnTabSelectedListener(pageListener)
        pageTabs.visibility = if (tab.pages.size > 1) View.VISIBLE else View.GONE
        showPage(tab.pages.first())

        // The logo (else the tab's name), and the Search and Settings buttons that the config has.
        val config = Provider.userProfile.appConfig?.topBarConfig
        // The logo is shown when AppLogoProvider finds one in the config, otherwise the tab's
        // name.
        val titleMode = if (AppLogoProvider(config).appLogoDrawable != null) {
            TopBarTitleMode.Logo(AppLogoPosition.CENTER)
        } else {
            TopBarTitleMode.Title(tab.name)
        }
        // Each button appears only when its config exists, Search before Settings.
        val buttons = listOfNotNull(
            config?.searchConfig?.let { TopBarButtonIds.SEARCH },
            config?.settingsConfig?.let { TopBarButtonIds.SETTINGS },
        )
        setupTopBarInView(topBar.root, config, buttons, titleMode)
    }

    // Pages stay added once made; switching hides one and shows the other.
    @Suppress("DEPRECATION")
    private fun showPage(page: Page) {
        // The old page is hidden and its userVisibleHint cleared in the same transaction that
        // shows the new one.
        val transaction = fragmentManager.beginTransaction()
        currentPage?.let { fragmentManager.findFragmentByTag(PAGE_TAG + it.position) }?.let {
            it.userVisibleHint = false
            transaction.hide(it)
        }
        val fragment = fragmentManager.findFragmentByTag(PAGE_TAG + page.position)
            ?: page.create().also { transaction.add(pageContainer.id, it, PAGE_TAG + page.position) }
        // commitNow runs the transaction at once, so the fragment is added and shown before its
        // hint is set and the notifier and screen tracker are told.
        transaction.show(fragment).commitNowAllowingStateLoss()
        fragment.userVisibleHint = true
        currentPage = page
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.pageSelected(page.position)
        ScreenTrackerHolder.screenTracker.currentScreenChanged(page.title)
    }

    private fun select(tab: BottomTab, page: Page) {
        // Changing selectedItemId fires the item listener, which shows that tab's first page; if
        // the wanted page is another one, selecting its page tab fires pageListener.
        if (tab !== currentTab) bottomNavigationView.selectedItemId = bottomTabs.indexOf(tab)
        if (page !== currentPage) pageTabs.getTabAt(tab.pages.indexOf(page))?.select()
    }

    private fun selectPage(predicate: (Page) -> Boolean) {
        // The first match wins, in bottom-tab then page order; with no match nothing changes.
        for (tab in bottomTabs) tab.pages.firstOrNull(predicate)?.let { return select(tab, it) }
    }

    /** Shows the bottom tab of that name, else the page of the tab with that identifier or name. */
    fun showTab(name: String) {
        // A bottom tab's name match opens its first page; otherwise a page is matched by its tab's
        // identifier or name.
        bottomTabs.firstOrNull { it.name == name }?.let { return select(it, it.pages.first()) }
        selectPage { it.tab?.identifier == name || it.tab?.name == name }
    }

    /** Shows the editions page of [productTag]; the caller then opens the edition. */
    fun showProduct(productTag: String, @Suppress("UNUSED_PARAMETER") id: UUID, completion: () -> Unit) {
        // completion runs even when no page has the tag.
        selectPage { it.tab?.mainProductTags?.contains(productTag) == true }
        completion()
    }

    /**
     * Only pages that implement ScrollableFragment are scrolled; no current page does nothing.
     */
    override fun scrollCurrentPageToTop() {
        val page = currentPage ?: return
        (fragmentManager.findFragmentByTag(PAGE_TAG + page.position) as? ScrollableFragment)?.resetScroll()
    }

    /**
     * Detaching the listeners keeps later menu or tab events from reaching showBottomTab or
     * showPage.
     */
    fun onDestroyView() {
        bottomNavigationView.setOnNavigationItemSelectedListener(null)
        bottomNavigationView.setOnNavigationItemReselectedListener(null)
        pageTabs.clearOnTabSelectedListeners()
    }

    private companion object {
        /**
         * Followed by the page position, for example "library_page_3".
         */
        const val PAGE_TAG = "library_page_"
        // Feeds' group id when the config has no tab groups (as NewsArticleOpener has it).
        const val NO_GROUP = "_richie_library_"
    }
}
