/*
 * Tests the news list tabs and holds view and fragment helpers used by the other test classes. The
 * first test works on the front tab. It checks that beacons are sent only for visible articles and
 * only once, and that a refresh failing on bad or missing data falls back to the cached feed. It
 * also checks that a refresh with no network sends no request, and that a feed asset swaps the
 * list for a web page. The second test drives the local tab's web editor through its JavaScript
 * interface to choose feeds. Both tests end by rebuilding a fragment's view.
 */
package fi.selbenix.maggio.library

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    @Test
    fun feedIsListedCachedRefreshedAndReplacedByItsAsset() {
        val server = startBackend()
        try {
            val library = launchLibrary()
            val front = newsFragments(library).first { it.getPosition() == 0 }
            val view = front.requireView()
            // beacons only for the articles that became visible
            idleUntil("a beacon") { "/beacons/front-1" in server.requested }
            // front-4 is filtered out and sports-11 belongs to another tab, so neither was ever
            // visible.
            assertTrue(server.requested.none { it == "/beacons/front-4" || it == "/beacons/sports-11" })

            // the cache keeps the last good feed as downloaded; read back when the feed can't be had, it is filtered again
            val feedFile = File(server.dataDir, "feeds/front.json")
            val original = feedFile.readText()
            val refresh = view.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
            // A page that is not JSON makes the download fail while the list keeps its old
            // articles.
            feedFile.writeText("<html>Sign in to this network</html>")
            pull(view)
            idleUntil("the failed refresh") { !refresh.isRefreshing }
            assertTrue("Town council approves new library" in texts(library))
            feedFile.delete()
            // A separate temporal provider for the same URL, with the file gone, can only be
            // served from the cache. It yields three ids because the cached raw feed is filtered
            // again on read, which drops front-4.
            val temporal = NewsFeedProviderFactoryHolder.factory!!.getTemporalFeedProvider("http://127.0.0.1:18080/feeds/front.json", null)
            var updated = false
            temporal.update { updated = true }
            idleUntil("the cached feed") { updated }
            assertEquals(listOf("front-1", "front-2", "front-3"), temporal.feed?.articles?.map { it.publisherId })

            feedFile.writeText(original.replace("Town council approves", "Town council delays"))
            pull(view)
            idleUntil("the refreshed list") { "Town council delays new library" in texts(library) }
            assertFalse(refresh.isRefreshing)
            // articles still in view are not counted again
            assertEquals(1, server.requested.count { it == "/beacons/front-1" })

            val connectivity = library.getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetworkInfo
            shadowOf(connectivity).setActiveNetworkInfo(null)
            val requests = server.requested.size
            // With no network the pull shows the network reason as a toast, stops the spinner and
            // makes no request.
            pull(view)
            assertEquals(library.getString(R.string.ui_news_saved_articles_reason_network_error), ShadowToast.getTextOfLatestToast())
            assertFalse(refresh.isRefreshing)
            assertEquals(requests, server.requested.size)
            shadowOf(connectivity).setActiveNetworkInfo(network)

            // a feed with an asset shows that page in place of the list, until a feed without one comes
            feedFile.writeText(original.replace("\"asset\": null", "\"asset\": \"paywall.html\""))
            pull(view)
            val alternate = view.findViewById<View>(R.id.m_alternate_view_container)
            idleUntil("the paywall view") { alternate.visibility == View.VISIBLE }
            assertEquals(View.GONE, view.findViewById<View>(R.id.m_n3k_content_view).visibility)
            assertFalse(refresh.isEnabled)
            val page = views(alternate).filterIsInstance<WebView>().single()
            assertTrue(shadowOf(page).lastLoadedUrl.endsWith("paywall.html"))
            feedFile.writeText(original)
            // Called directly because pull to refresh is disabled while the asset page shows.
            front.startFeedUpdate()
            idleUntil("the list again") { alternate.visibility == View.GONE }
            assertTrue("Town council approves new library" in texts(library))

            // the page's view made again, as a pager does: the old list's subscriptions end with its view
            val oldList = front.newsListController!!
            remakeView(front)
            // The old controller's refresh subject must have no observers left; otherwise the
            // discarded list would still receive refresh requests.
            assertFalse(oldList.requestFeedRefreshObservable.hasObservers())
        } finally {
            server.stop()
        }
    }

    @Test
    fun localNewsTabChoosesItsFeedsInTheEditorThenListsTheFirst() {
        // the south feed can't be had at first
        val server = startBackend { File(it, "feeds/local-south.json").renameTo(File(it, "local-south.json")) }
        try {
            val library = launchLibrary()
            val tabs = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
            tabs.selectedItemId = tabs.menu.getItem(1).itemId
            idleUntil("the local tab") { fragments(library).any { it is LocalNews3000Fragment && it.isResumed } }
            val local = fragments(library).filterIsInstance<LocalNews3000Fragment>().single().requireView()
            val edit = local.findViewById<Button>(R.id.m_local_news_edit_button)
            // nothing chosen yet: the editor's first screen
            val editor = editor(local, "screen=empty_ids_list")
            assertFalse(edit.isEnabled)
            assertEquals("""[{"id":"local-north","name":"North"},{"id":"local-south","name":"South"}]""", call(editor, "feeds"))
            // the chosen feed can't be had: the list stops refreshing, and a pull loads it once it is there
            call(editor, "save", """["local-south"]""")
            val refresh = local.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
            // Waits for the controller to set its listener, because pull calls that listener.
            idleUntil("the failed load") { refreshListener(refresh) != null && !refresh.isRefreshing }
            File(server.dataDir, "local-south.json").renameTo(File(server.dataDir, "feeds/local-south.json"))
            pull(local)
            idleUntil("the south feed") { "South market reopens" in texts(library) }
            assertTrue(edit.isEnabled)
            assertTrue(views(local).none { it is WebView })

            edit.performClick()
            val again = editor(local, "screen=editor")
            assertEquals("""["local-south"]""", call(again, "selectedIds"))
            call(again, "save", """["local-south","local-north"]""")
            // the first chosen feed in the config's order
            idleUntil("the north feed") { "North district gets a new school" in texts(library) }

            // the tab's view made again: the new view lists the feed too
            val fragment = fragments(library).filterIsInstance<LocalNews3000Fragment>().single()
            remakeView(fragment)
            idleUntil("the north feed in the new view") { "North district gets a new school" in texts(library) }
        } finally {
            server.stop()
        }
    }

    /**
     * Returns the LocalNewsEditor interface of the tab's only WebView, after checking that the
     * page URL ends with the expected screen query.
     */
    private fun editor(local: View, screen: String): Any {
        idleUntil("the editor") { views(local).any { it is WebView } }
        val page = views(local).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("local_news_editor.html?$screen"))
        return shadowOf(page).getJavascriptInterface("LocalNewsEditor")
    }

    /**
     * Finds the one declared method with that name, whatever its visibility, and passes the
     * strings as arguments; single throws if there is not exactly one.
     */
    private fun call(target: Any, name: String, vararg args: String): Any? =
        target.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(target, *args)

    /**
     * Does what a swipe does: turns the spinner on, then calls the listener the list set.
     */
    private fun pull(view: View) {
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
        refresh.isRefreshing = true
        refreshListener(refresh)!!.onRefresh()
    }

    // set by the list's controller, with the list's refreshing state
    private fun refreshListener(refresh: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener?
}

/**
 * Collects all fragments of each manager, then recursively those under each one's
 * childFragmentManager.
 */
internal fun fragments(activity: FragmentActivity): List<Fragment> {
    fun all(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { all(it.childFragmentManager.fragments) }
    return all(activity.supportFragmentManager.fragments)
}

/**
 * getPosition 0 is the first tab, and -1 a list opened over the tabs.
 */
internal fun newsFragments(activity: FragmentActivity) = fragments(activity).filterIsInstance<News3000Fragment>()

/**
 * Returns the root followed by all its descendants in pre-order; a view that is not a ViewGroup
 * yields only itself.
 */
internal fun views(root: View): List<View> =
    listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
