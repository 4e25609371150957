package fi.selbenix.maggio.library

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 4 where the config has no paywall: nothing holds the article back. */
@RunWith(RobolectricTestRunner::class)
class ArticleWithoutPaywallTest {
    @Test
    fun articleShowsWhenTheConfigHasNoPaywall() {
        val server = startBackend { dir ->
            val config = File(dir, "distribution/appconfig.json")
            config.writeText(JSONObject(config.readText()).apply { remove("paywallConfiguration") }.toString())
        }
        try {
            val library = launchLibrary()
            val front = newsFragments(library).first { it.getPosition() == 0 }
            front.requireView().findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil("the article page") {
                fragments(library).filterIsInstance<NewsArticleFragment>().any { reader ->
                    reader.view?.let(::views).orEmpty().any { it is WebView && it.visibility == View.VISIBLE }
                }
            }
        } finally {
            server.stop()
        }
    }
}
