/*
 * Drives the editions features through the launched library against the backend stub: the latest
 * editions list, free and paid issues, pull to refresh, download failures, edition links,
 * bookmarks and deleting downloads on log out. Helpers find views by their text, read the URL of
 * the last page loaded in the library's container, log in through the external login handler and
 * add issues to the stub's feed between steps. Opening an edition shows a toast naming it, so the
 * tests wait for that toast rather than for a reader screen.
 */
package fi.selbenix.maggio.library.editions

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.launchLibrary
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.remakeView
import fi.selbenix.maggio.library.startBackend
import fi.selbenix.maggio.library.texts
import fi.selbenix.maggio.library.views
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    /**
     * Finds the first shown text equal to the title and clicks the m_image view in the same
     * parent, the cover beside that title.
     */
    private fun tapCover(library: LibraryActivity, title: String) {
        val name = views(library.window.decorView).first { it is TextView && it.isShown && it.text.toString() == title }
        (name.parent as View).findViewById<View>(R.id.m_image).performClick()
    }

    /**
     * The URL last loaded by the last WebView in the fragment container, or null if there is none;
     * tells which page a tap opened.
     */
    private fun pageShown(library: LibraryActivity): String? =
        views(library.findViewById(R.id.m_library_fragment_container)).filterIsInstance<WebView>().lastOrNull()
            ?.let { shadowOf(it).lastLoadedUrl }

    /**
     * Feeds a login link to the handler and waits for its callback, so the next step runs only
     * once the login is done.
     */
    private fun logIn(token: String) {
        var done = false
        ExternalUrlLoginHandler(Provider.userProfile) { done = true }
            .checkLoginIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/login?token=$token")))
        idleUntil("the login") { done }
    }

    // what a pull on the layout ends in
    private fun pull(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    // the config's link parser also knows edition links, "edition:<uuid>"
    private fun start() = startBackend { dir ->
        val config = File(dir, "distribution/appconfig.json")
        // substring(8) skips the eight characters of "edition:", leaving the uuid as the id.
        config.writeText(config.readText().replace("return null;", "if (url.indexOf('edition:') == 0) return { type: 'edition', id: url.substring(8) }; return null;"))
    }

    /**
     * Appends a copy of the feed's first issue with a new uuid, title and date; unless packageUrl
     * is given, the package URL is the first issue's with the part after its last slash replaced
     * by the uuid.
     */
    private fun addIssue(server: BackendServer, title: String, date: String, uuid: String, packageUrl: String? = null) {
        val feed = File(server.dataDir, "editions/feed.json")
        val json = JSONObject(feed.readText())
        // Copied through text, so changing the copy leaves the first issue as it was.
        val issue = JSONObject(json.getJSONArray("issues").getJSONObject(0).toString())
        issue.put("uuid", uuid).put("title", title).put("date", date).put("package_url", packageUrl ?: issue.getString("package_url").replaceAfterLast('/', uuid))
        feed.writeText(json.put("issues", json.getJSONArray("issues").put(issue)).toString())
    }

    /**
     * True when the latest toast is the one an opened edition shows, naming its title.
     */
    private fun readerToast(title: String) = ShadowToast.getTextOfLatestToast() == "$title (the edition reader is not part of this app)"

    @Test
    fun latestEditionsOpenRefreshAndHandleDownloadFailures() {
        val server = start()
        try {
            val library = launchLibrary()
            // this config has no books: no miniplayer in the top bar
            assertEquals(0, library.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container).childCount)
            LibraryActivity.goToTab("latest")
            idleUntil("the editions") { "Paper 2 May 2024" in texts(library) }
            // Newest first: 3 May before 2 May.
            assertEquals(listOf("Paper 3 May 2024", "Paper 2 May 2024"), texts(library).filter { it.startsWith("Paper ") })
            // the page's view made again: the old view's list no longer follows the feed
            val latest = library.supportFragmentManager.fragments.filterIsInstance<LatestEditionsFragment>().first()
            // Kept to check at the end that the discarded view was not updated by the refresh.
            val oldView = latest.requireView()
            remakeView(latest)
            idleUntil("the editions again") { "Paper 2 May 2024" in texts(library) }

            tapCover(library, "Paper 2 May 2024")
            idleUntil("the free edition to open") { readerToast("Paper 2 May 2024") }
            // a paid edition: signed out it asks to sign in, without the product it shows the config's page
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the sign-in page") { pageShown(library)?.endsWith("/signin.html") == true }
            // This token lacks the paper product, so the next tap shows the paywall page instead
            // of opening the edition.
            logIn("basic-token")
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the paywall page") { pageShown(library)?.endsWith("/paywall.html") == true }

            // pulling refreshes the feed; an edition whose package is missing fails with a toast
            addIssue(server, "Paper 4 May 2024", "2024-05-04T06:00:00Z", "7f4c2f0e-1a2b-4c3d-8e9f-000000000003", "http://127.0.0.1:18080/editions/none")
            // Calls the layout's refresh listener directly, as a finished pull gesture would.
            pull(latest.requireView() as SwipeRefreshLayout)
            idleUntil("the new edition") { "Paper 4 May 2024" in texts(library) }
            // The refresh indicator is off again once the feed update ends.
            assertTrue(!(latest.requireView() as SwipeRefreshLayout).isRefreshing)
            tapCover(library, "Paper 4 May 2024")
            idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Downloading the edition failed: Unknown error" }
            // The list in the replaced view never got the new edition.
            assertTrue(views(oldView).none { it is TextView && it.text == "Paper 4 May 2024" })
        } finally {
            server.stop()
        }
    }

    @Test
    fun linkAndBookmarkOpenEditionsAndLogoutDeletesDownloads() {
        val server = start()
        try {
            val library = launchLibrary()
            // an edition not yet known: the feed is updated, then the edition opens
            val id = "7f4c2f0e-1a2b-4c3d-8e9f-000000000005"
            addIssue(server, "Paper 5 May 2024", "2024-05-05T06:00:00Z", id)
            // The link is accepted at once as PRESENTED; the feed update and the download then
            // finish in the background before the toast.
            assertEquals(SelectionItemAction.PRESENTED, library.tryToOpenUniversalLink("edition:$id", NavigationSource.UniversalLink, null) { })
            idleUntil("the linked edition to open") { readerToast("Paper 5 May 2024") }

            // This token gives access to the paid edition, as its later opening without a paywall
            // shows.
            logIn("reader-token")
            LibraryActivity.goToTab("bookmarks")
            idleUntil("the bookmark") { "Council meeting, page 3" in texts(library) }
            tapCover(library, "Council meeting, page 3")
            idleUntil("the edition to open") { readerToast("Paper 2 May 2024") && "Paper 3 May 2024" in texts(library) }
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the paid edition to open") { readerToast("Paper 3 May 2024") }

            val downloads = Provider.editionsStandalone.get()!!.editions.downloadedEditionsManager
            // Three downloads: the linked 5 May issue, the bookmarked 2 May issue and the paid 3
            // May issue.
            assertEquals(3, downloads.downloadedEditions().size)
            // The downloads are deleted in the background, so the check waits for the list to
            // empty.
            LogOutInteractor().logOut(false)
            idleUntil("the downloads to be deleted") { downloads.downloadedEditions().isEmpty() }
        } finally {
            server.stop()
        }
    }
}
