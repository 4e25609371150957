/*
 * Runs one account flow against a local backend, and each step depends on the login state the step
 * before it left. Saving an article while logged out opens the asset pack's sign-in page. That
 * page's login link goes through LaunchActivity, which logs the user in and loads entitlements.
 * The relaunched library then saves and unsaves an article through the saved-articles service, and
 * the test checks the POST and DELETE calls and the Saved tab. The backend is then replaced by a
 * server on the same port that answers 500 to list calls and 401 to everything else, to check the
 * rollback after a failed save and the logout after a refused token.
 */
package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import com.sun.net.httpserver.HttpServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL

/** Saved articles and login: sign-in when saving needs it, a login link, saved articles, logout and HTTP 401. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @Test
    fun loginLinkSavedArticlesAndLogout() {
        val server = startBackend()
        // The port of the configured distribution endpoint, kept so the refusing server can later
        // take the backend's place on the same address.
        val port = URL(RuntimeEnvironment.getApplication().getString(R.string.m_distribution_service_endpoint)).port
        // Declared outside try so that finally can stop it; it stays null if the test fails before
        // the swap.
        var refusing: HttpServer? = null
        try {
            val library = launchLibrary()
            val saved = Provider.savedArticlesService.get()!!.value!!
            val login = Provider.loginStateProvider.get()!!
            // The flow starts logged out, which is what makes the save click below ask for
            // sign-in.
            assertFalse(login.isUserLoggedIn())

            // saving from the list needs a user: the sign-in page of the asset pack opens in a web view
            val row = views(library.window.decorView).first { it is TextView && it.text == "Town council approves new library" }.parent as View
            row.findViewById<View>(R.id.m_news_item_save).performClick()
            // Picks the first WebView that has loaded a URL; idleFor hands it back once one
            // exists.
            val signIn = idleFor("the sign-in page") { views(library.window.decorView).filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadedUrl != null } }
            val signInUrl = shadowOf(signIn).lastLoadedUrl
            assertTrue(signInUrl.endsWith("/signin.html"))
            val link = "maggio://app/login?token=reader-token"
            // The page is fetched from the backend to check that it carries the exact login link
            // used next.
            assertTrue(URL(signInUrl).readText().contains(link))

            // the page's login link goes to Android, which hands it to the launch activity
            @Suppress("DEPRECATION")
            assertTrue(signIn.webViewClient.shouldOverrideUrlLoading(signIn, link))
            val loginIntent = shadowOf(library).nextStartedActivity
            assertEquals(Uri.parse(link), loginIntent.data)
            // Resolving through the package manager checks that the manifest routes the maggio
            // link to LaunchActivity, not just that some intent was sent.
            assertEquals(LaunchActivity::class.java.name, library.packageManager.resolveActivity(loginIntent, 0)!!.activityInfo.name)
            val relaunched = launch(loginIntent)
            // The token from the link's query must reach /entitlements, after which the user is
            // logged in and the entitlements list holds paper and news in that order.
            assertTrue(server.posted.any { it.path == "/entitlements" && it.body.contains("\"reader-token\"") })
            assertTrue(login.isUserLoggedIn())
            assertEquals(listOf("paper", "news"), Provider.entitlementsProvider.get()!!.entitlements)

            // the open "saved" tab follows the list
            LibraryActivity.goToTab("Saved")
            val tabs = relaunched.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
            idleUntil("the saved tab") { tabs.menu.findItem(tabs.selectedItemId).title == "Saved" }
            // toggleArticle flips membership: the first call adds front-1 and sends a POST with
            // its id, and the second removes it and sends a DELETE on the item's path.
            saved.toggleArticle("front-1")
            assertEquals(setOf("front-1"), saved.articles.value)
            idleUntil("the saved tab to list it") { texts(relaunched).contains("Town council approves new library") }
            assertTrue(server.posted.any { it.method == "POST" && it.path == "/lists/saved/items" && it.body == "{\"id\":\"front-1\"}" })
            saved.toggleArticle("front-1")
            assertTrue(saved.articles.value!!.isEmpty())
            idleUntil("the saved tab to drop it") { !texts(relaunched).contains("Town council approves new library") }
            assertTrue(server.posted.any { it.method == "DELETE" && it.path == "/lists/saved/items/front-1" })

            // the list API fails (HTTP 500): the toast shows and the cell's box follows the restored state
            server.stop()
            // Binds the port the old backend just freed, so the app keeps its endpoint; paths
            // under /lists/ get 500, all others get 401, and -1 sends no body.
            refusing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            refusing.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path.startsWith("/lists/")) 500 else 401, -1); it.close() }
            refusing.start()
            LibraryActivity.goToTab("News")
            // Looked up afresh on each call because the list may rebuild its rows; only shown text
            // views count, so copies of the title in hidden tabs are skipped.
            fun saveBox() = (views(relaunched.window.decorView).first { it is TextView && it.isShown && it.text == "Town council approves new library" }
                .parent as View).findViewById<CheckBox>(R.id.m_news_item_save)
            // runCatching turns the NoSuchElementException from first into false until the row is
            // on screen.
            idleUntil("the front page") { runCatching(::saveBox).isSuccess }
            saveBox().performClick()
            // The toast is matched by prefix, so any text after the localized message is ignored.
            idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith(relaunched.getString(R.string.ui_news_saved_articles_save_failed)) == true }
            // Drains the main looper so the state restored after the failure reaches the check box
            // before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(saved.articles.value!!.isEmpty())
            assertFalse(saveBox().isChecked)

            // the entitlements service refuses the token: the user is logged out
            Provider.entitlementsProvider.get()!!.refreshEntitlementsIgnoringExpiry()
            idleUntil("the logout") { !login.isUserLoggedIn() }
            assertNull(Provider.userProfile.authorizationToken)
            assertTrue(Provider.entitlementsProvider.get()!!.entitlements.isEmpty())
        } finally {
            server.stop()
            refusing?.stop(0)
        }
    }

    /**
     * Builds LaunchActivity from the given intent, waits until it starts its next activity, and
     * builds LibraryActivity from that same intent, so the library gets what the launch passed on.
     */
    private fun launch(intent: Intent): LibraryActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
    }

    /**
     * Turns a nullable lookup into a wait: the condition keeps the last value it saw, so the value
     * is found once and returned without a second lookup.
     */
    private fun <T> idleFor(what: String, find: () -> T?): T {
        var found: T? = null
        idleUntil(what) { find().also { found = it } != null }
        // found holds the value the condition saw on the pass where it held, which was non-null.
        return found!!
    }
}
