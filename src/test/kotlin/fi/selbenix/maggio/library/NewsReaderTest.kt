package fi.selbenix.maggio.library

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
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
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // front-3: no swiping to it, and its update falls in the minute it was published
        val server = startBackend {
            val feed = File(it, "feeds/front.json")
            feed.writeText(feed.readText().replace("\"original_index\": 3", "\"original_index\": 3, \"swipe_disabled\": true, \"updated_date\": \"2024-05-04T08:00:30Z\""))
        }
        try {
            val library = launchLibrary()
            val shown = texts(library)
            assertTrue("2.5.2024 8:00 AM" in shown)
            assertTrue(library.getString(R.string.ui_article_news_updated_data_placeholder, "3.5.2024 8:00 AM", "3.5.2024 12:30 PM") in shown)
            assertTrue("4.5.2024 8:00 AM" in shown)

            val reader = tap(library, 1)
            val pager = pager(reader)
            assertEquals(1, pager.currentItem)
            assertTrue(views(pager).any { it is WebView && shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Strong winds are forecast") == true })
            // the group's feeds, without the withdrawn and the swipe-disabled stories
            assertEquals(listOf("front-1", "front-2", "sports-11", "sports-12"), (0 until pager.adapter!!.count).map {
                pager.currentItem = it
                reader.currentArticle()!!.publisherId
            })
            pager.currentItem = 1

            val share = reader.requireView().findViewById<View>(R.id.m_appbar_share_button)
            idleUntil("the share button") { share.isShown }
            share.performClick()
            idleUntil("the chooser") { shadowOf(library).peekNextStartedActivity() != null }
            val chooser = shadowOf(library).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("Storm expected over the weekend\n\nhttps://news.example/articles/front-2", sent.getStringExtra(Intent.EXTRA_TEXT))

            library.onBackPressed()
            idleUntil("the reader to close") { fragments(library).none { it is NewsArticleFragment } }
            val single = tap(library, 2)
            assertEquals(1, pager(single).adapter!!.count)
            assertEquals("front-3", single.currentArticle()!!.publisherId)
        } finally {
            server.stop()
        }
    }

    @Test
    fun searchListsTheFeedOfTheTemplateUrl() {
        val server = startBackend()
        try {
            val library = launchLibrary()
            library.findViewById<View>(R.id.m_appbar_search_button).performClick()
            idleUntil("the search page") { fragments(library).any { it is SearchNewsFragment } }
            val search = fragments(library).filterIsInstance<SearchNewsFragment>().single()
            val query = views(search.requireView()).filterIsInstance<EditText>().single()
            query.setText("marathon")
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            idleUntil("the results") { "Marathon route announced" in texts(library) }
            assertTrue("/search?q=marathon" in server.requested)
        } finally {
            server.stop()
        }
    }

    private fun tap(library: LibraryActivity, index: Int): NewsArticleFragment {
        val front = newsFragments(library).first { it.getPosition() == 0 }
        val list = front.requireView().findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idleUntil("the reader") { fragments(library).any { it is NewsArticleFragment && it.isResumed } }
        return fragments(library).filterIsInstance<NewsArticleFragment>().single()
    }

    private fun pager(reader: NewsArticleFragment) = views(reader.requireView()).filterIsInstance<ViewPager>().single()
}
