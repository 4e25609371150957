/*
 * Tests the article reader and the ways an article is reached. Opening from the front list shows
 * the article's HTML in a pager over the group's swipeable articles, shares the title and link
 * through a chooser, and shows published and updated dates. A search fills a list from the search
 * URL, and the reader swipes only within those results. A notification extra, universal links and
 * links inside an article open articles or sections, and ids that no tab has are fetched from the
 * remote articles service. start edits the backend data so these cases exist.
 */
package fi.selbenix.maggio.library

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.swiperContent
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NewsReaderTest {
    @Test
    fun tappedArticleOpensWithItsHtmlSwipesSharesAndShowsItsDates() {
        val server = start()
        try {
            val library = launchLibrary()
            val shown = texts(library)
            // Times are formatted in UTC because start sets the default zone.
            assertTrue("2.5.2024 8:00 AM" in shown)
            // An article updated after publication shows both times through the placeholder.
            assertTrue(library.getString(R.string.ui_article_news_updated_data_placeholder, "3.5.2024 8:00 AM", "3.5.2024 12:30 PM") in shown)
            // front-3's update falls in its publication minute, so only one time is shown.
            assertTrue("4.5.2024 8:00 AM" in shown)

            val reader = tap(library, front(library), 1)
            val pager = pager(reader)
            assertEquals(1, pager.currentItem)
            assertTrue(views(pager).any { it is WebView && shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Strong winds are forecast") == true })
            // the group's feeds, without the withdrawn and the swipe-disabled stories
            assertEquals(listOf("front-1", "front-2", "sports-11", "sports-12"), shownArticles(library))
            // shownArticles leaves the pager on its last page, so it is moved back to front-2
            // before sharing.
            pager.currentItem = 1

            val share = reader.requireView().findViewById<View>(R.id.m_appbar_share_button)
            idleUntil("the share button") { share.isShown }
            share.performClick()
            idleUntil("the chooser") { shadowOf(library).peekNextStartedActivity() != null }
            val chooser = shadowOf(library).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // The shared text is the title, a blank line and the article's link.
            assertEquals("Storm expected over the weekend\n\nhttps://news.example/articles/front-2", sent.getStringExtra(Intent.EXTRA_TEXT))

            library.onBackPressed()
            idleUntil("the reader to close") { fragments(library).none { it is NewsArticleFragment } }
            tap(library, front(library), 2)
            // A swipe-disabled article opens alone.
            assertEquals(listOf("front-3"), shownArticles(library))

            // the reader's contents: a feed with no articles after one with articles adds no header
            val sports = File(server.dataDir, "feeds/sports.json")
            // Empties the sports feed and updates its provider before the reader's contents are
            // built.
            sports.writeText(JSONObject(sports.readText()).put("articles", JSONArray()).toString())
            var updated = false
            NewsFeedProviderFactoryHolder.factory!!.getNewsFeedProviderFromTabId("sports")!!.update { updated = true }
            idleUntil("the empty sports feed") { updated }
            val headers = swiperContent(Provider.userProfile, "News", null, false).tocViewEntries
            // Level 0 entries are feed headers, and only the front feed's header remains.
            assertEquals(listOf("Front page"), headers.filter { it.level == 0 }.map { it.title })
        } finally {
            server.stop()
        }
    }

    @Test
    fun searchListsTheFeedOfTheTemplateUrl() {
        val server = start()
        try {
            val library = launchLibrary()
            library.findViewById<View>(R.id.m_appbar_search_button).performClick()
            idleUntil("the search page") { fragments(library).any { it is SearchNewsFragment } }
            val search = fragments(library).filterIsInstance<SearchNewsFragment>().single()
            val query = views(search.requireView()).filterIsInstance<EditText>().single()
            query.setText("marathon")
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // Sorted because the order of the two results is not checked.
            assertEquals(listOf("Marathon route announced", "Remote: Marathon route announced"), listed(library).sorted())
            assertTrue("/search?q=marathon" in server.requested)
            // the reader swipes through the results only
            tap(library, newsFragments(library).single { it.getPosition() == -1 }, 0)
            assertEquals(listOf("remote-12", "sports-12"), shownArticles(library).sorted())
        } finally {
            server.stop()
        }
    }

    @Test
    fun articlesOpenByIdFromANotificationOrALinkOrTheRemoteService() {
        val server = start()
        try {
            launchLibrary()
            // An article_id extra opens that article alone in a reader.
            val intent = Intent(RuntimeEnvironment.getApplication(), LibraryActivity::class.java).putExtra("article_id", "front-2")
            val library = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
            idleUntil("the notified article") { fragments(library).any { it is NewsArticleFragment } }
            assertEquals(listOf("front-2"), shownArticles(library))

            val opened = mutableListOf<Boolean>()
            // Returns at once what was done with the link; the callback is called once for each
            // link, with false when the article cannot be shown or the host is not handled.
            fun open(link: String) = library.tryToOpenUniversalLink(link, NavigationSource.UniversalLink, null) { opened.add(it as Boolean) }
            assertEquals(SelectionItemAction.NOT_HANDLED, open("https://other.example/articles/front-1"))
            assertEquals(SelectionItemAction.PRESENTED, open("https://news.example/articles/sports-11"))
            assertEquals(listOf("sports-11"), shownArticles(library))
            // not in any tab's feed: downloaded from the remote articles service
            assertEquals(SelectionItemAction.PRESENTED, open("https://news.example/articles/remote-12"))
            idleUntil("the remote article") { opened.size == 3 }
            assertEquals(listOf("remote-12"), shownArticles(library))
            // The failed download reports false and leaves the remote-12 reader in place.
            open("https://news.example/articles/missing")
            idleUntil("the failed download") { opened.size == 4 }
            assertEquals(listOf(false, true, true, false), opened)
            assertEquals(listOf("remote-12"), shownArticles(library))

            // links inside the article: a section link opens the section, another stays with the page
            val page = views(pager(fragments(library).filterIsInstance<NewsArticleFragment>().last())).filterIsInstance<WebView>().first()
            @Suppress("DEPRECATION")
            fun tapLink(link: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link)
            assertFalse(tapLink("https://other.example/sections/sports"))
            assertTrue(tapLink("https://news.example/sections/sports"))
            assertEquals(listOf("Local team wins the cup final", "Marathon route announced"), listed(library))
        } finally {
            server.stop()
        }
    }

    // front-3: no swiping to it, and its update falls in the minute it was published; remote-*: only on the remote service
    private fun start() = startBackend {
        // Set before anything formats a date, so the expected strings are in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val feed = File(it, "feeds/front.json")
        // Marks the article with original_index 3 as swipe_disabled and gives it an updated_date
        // inside its publication minute.
        feed.writeText(feed.readText().replace("\"original_index\": 3", "\"original_index\": 3, \"swipe_disabled\": true, \"updated_date\": \"2024-05-04T08:00:30Z\""))
        // Copies the sports feed with remote- ids and Remote: titles, so these articles belong to
        // no tab.
        File(it, "feeds/remote.json").writeText(File(it, "feeds/sports.json").readText().replace("sports-", "remote-").replace("\"title\": \"", "\"title\": \"Remote: "))
    }

    // the articles of the topmost reader
    private fun shownArticles(library: LibraryActivity): List<String> {
        // Runs pending main-thread work so a reader that was just added appears in the fragment
        // list.
        shadowOf(Looper.getMainLooper()).idle()
        val reader = fragments(library).filterIsInstance<NewsArticleFragment>().last()
        idleUntil("the reader") { reader.isResumed }
        // Moves the pager to each page in turn and reads the current id, which leaves the pager on
        // its last page.
        return (0 until pager(reader).adapter!!.count).map { pager(reader).currentItem = it; reader.currentArticle()!!.publisherId }
    }

    private fun front(library: LibraryActivity) = newsFragments(library).first { it.getPosition() == 0 }

    private fun tap(library: LibraryActivity, list: News3000Fragment, index: Int): NewsArticleFragment {
        // The row must already be laid out; if it has no view holder, the !! throws.
        list.requireView().findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return fragments(library).filterIsInstance<NewsArticleFragment>().last().also { idleUntil("the reader") { it.isResumed } }
    }

    // the titles of the list opened over the tabs (search results or a section)
    private fun listed(library: LibraryActivity): List<String> {
        // Waits for the -1 list to exist with a view, then for a title row to be bound.
        idleUntil("the list") { newsFragments(library).any { it.getPosition() == -1 && it.view != null } }
        val list = newsFragments(library).single { it.getPosition() == -1 }.requireView()
        idleUntil("its articles") { views(list).any { it.id == R.id.m_news_item_title } }
        return views(list).filter { it.id == R.id.m_news_item_title }.map { (it as TextView).text.toString() }
    }

    private fun pager(reader: NewsArticleFragment) = views(reader.requireView()).filterIsInstance<ViewPager>().single()
}
