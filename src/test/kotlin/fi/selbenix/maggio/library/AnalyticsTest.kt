/*
 * Checks end to end, against a local backend, the analytics events the library posts to /analytics
 * and the context built for injected ad pages. After launch it waits for the start events, opens
 * the first article, sends both activities to the background and back, and checks that the session
 * id carries through. The event helpers re-read server.posted on each call and take the latest
 * event of a given name, so later events replace earlier ones of the same name in the checks.
 */
package fi.selbenix.maggio.library

import android.view.View
import android.widget.TextView
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun sessionAppAndArticleEventsReachTheAnalyticsEndpoint() {
        val server = startBackend()
        try {
            val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            idleUntil("the library to be started") { shadowOf(launcher.get()).peekNextStartedActivity() != null }
            val libraryController = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup()
            val library = libraryController.get()
            val title = "Town council approves new library"
            idleUntil("articles to be listed") { texts(library).contains(title) }
            // Copies the recorded posts before filtering, then parses each body as one JSON event.
            fun events() = server.posted.toList().filter { it.path == "/analytics" }.map { JSONObject(it.body) }
            // Gives the attributes of the newest event with that name, or null if none has arrived
            // yet.
            fun event(name: String) = events().lastOrNull { it.getString("name") == name }?.getJSONObject("attributes")
            fun waitFor(vararg names: String) = idleUntil(names.joinToString()) { names.all { event(it) != null } }
            waitFor("Session Start", "Did Launch To Foreground", "First Launch")
            // Kept to check that the article and foreground events belong to this same session.
            val session = event("Session Start")!!.getString("SessionId")

            var item: View = findText(library.window.decorView, title)!!
            // Climbs from the title's text view to the first ancestor with a click listener, which
            // is the item that opens the article.
            while (!item.hasOnClickListeners()) item = item.parent as View
            item.performClick()
            waitFor("Article: opened")
            val opened = event("Article: opened")!!
            assertEquals("front-1", opened.getJSONObject("article").getString("publisher_id"))
            assertEquals(session, opened.getString("SessionId"))
            // No user logs in during this test, so SignedIn is false.
            assertFalse(opened.getBoolean("SignedIn"))

            // Stops the launcher as well as the library, leaving no started activity before the
            // background events are awaited.
            launcher.pause().stop()
            libraryController.pause().stop()
            waitFor("Did Move To Background", "Session End")
            // Only the library comes back, and the clock is never advanced, so the return falls
            // well within the session timeout.
            libraryController.restart().resume()
            waitFor("Session Resume", "Did Move To Foreground")
            // back within the session's timeout: the session goes on
            assertEquals(session, event("Did Move To Foreground")!!.getString("SessionId"))

            // Stores a placement for the ad id ad-1; passing the same id below picks this context
            // up.
            InjectionContextProvider.setContext(mapOf("placement" to "article-bottom"), "ad-1") {}
            var injected = ""
            // The result arrives through subscribe, so the string is polled until it is non-empty.
            generateMraidInjectionContext("front-1", null, "ad-1").subscribe { it -> injected = it }
            idleUntil("the injection context") { injected.isNotEmpty() }
            // The string is a JavaScript assignment, and the JSON after " = " is parsed on its
            // own.
            assertTrue(injected.startsWith("richie.injectedClientContext = "))
            val context = JSONObject(injected.substringAfter(" = "))
            assertEquals(title, context.getJSONObject("article").getJSONObject("article").getString("title"))
            assertEquals("article-bottom", context.getString("placement"))
            assertEquals(0, context.getJSONArray("richie_local_news_ids").length())
            assertFalse(context.getBoolean("privacy_policy_consent"))
            assertFalse(context.getJSONObject("entitlements").getBoolean("signed_in"))
        } finally {
            server.stop()
        }
    }

    /**
     * Depth-first search for a shown text view with exactly this text; the first match in child
     * order wins, and null means none was found.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text && view.isShown) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
