/*
 * Starts a backend whose app config has paywallConfiguration removed, opens the front page's first
 * item, and checks the article page, its analytics and its injected context. The article web view
 * is found by searching each NewsArticleFragment's view tree for a visible WebView. onPageFinished
 * is called by hand to set off the context injection, and closing through the app bar's back
 * button then checks the closed event's gesture.
 */
package fi.selbenix.maggio.library

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Reading and its analytics where the config has no paywall: nothing holds the article back, or its events. */
@RunWith(RobolectricTestRunner::class)
class ArticleWithoutPaywallTest {
    @Test
    fun articleShowsWhenTheConfigHasNoPaywall() {
        val server = startBackend { dir ->
            val config = File(dir, "distribution/appconfig.json")
            // Parses and rewrites the JSON so only the paywall key goes, leaving the rest of the
            // config as served.
            config.writeText(JSONObject(config.readText()).apply { remove("paywallConfiguration") }.toString())
        }
        try {
            val library = launchLibrary()
            // The news fragment at position 0 is the front page, and its first row is clicked
            // through its view holder.
            val front = newsFragments(library).first { it.getPosition() == 0 }
            front.requireView().findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            var page: WebView? = null
            idleUntil("the article page") {
                // firstNotNullOfOrNull gives the first reader with a visible WebView; a reader
                // whose view isn't built yet gives null and is skipped.
                page = fragments(library).filterIsInstance<NewsArticleFragment>().firstNotNullOfOrNull { reader ->
                    reader.view?.let(::views).orEmpty().firstOrNull { it is WebView && it.visibility == View.VISIBLE } as WebView?
                }
                page != null
            }
            // counted at once, with no paywall to wait for
            fun events() = server.posted.toList().filter { it.path == "/analytics" }.map { JSONObject(it.body) }
            idleUntil("the article event") { events().any { it.getString("name") == "Article: opened" } }

            // once loaded, the page gets the client context that its ads read
            shadowOf(page!!).webViewClient.onPageFinished(page, null)
            idleUntil("the injected context") { shadowOf(page).lastEvaluatedJavascript?.startsWith("richie.injectedClientContext = ") == true }
            // lastEvaluatedJavascript holds the script the app evaluated, and its JSON follows " =
            // ".
            val context = JSONObject(shadowOf(page).lastEvaluatedJavascript.substringAfter(" = "))
            assertEquals("front-1", context.getJSONObject("article").getJSONObject("article").getString("publisher_id"))

            // single also asserts that exactly one reader is open when back is pressed.
            fragments(library).filterIsInstance<NewsArticleFragment>().single().requireView().findViewById<View>(R.id.m_appbar_back_button).performClick()
            idleUntil("the closed event") { events().any { it.getString("name") == "Article: closed" } }
            val closed = events().last { it.getString("name") == "Article: closed" }.getJSONObject("attributes")
            // The back button is recorded as the gesture "back".
            assertEquals("back", closed.getString("Gesture"))
            assertEquals("front-1", closed.getJSONObject("article").getString("publisher_id"))
        } finally {
            server.stop()
        }
    }
}
