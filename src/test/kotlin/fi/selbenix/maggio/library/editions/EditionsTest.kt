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
import fi.selbenix.maggio.library.startBackend
import fi.selbenix.maggio.library.texts
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun tapCover(library: LibraryActivity, title: String) {
        val name = views(library.window.decorView).first { it is TextView && it.isShown && it.text.toString() == title }
        (name.parent as View).findViewById<View>(R.id.m_image).performClick()
    }

    private fun pageShown(library: LibraryActivity): String? =
        views(library.findViewById(R.id.m_library_fragment_container)).filterIsInstance<WebView>().lastOrNull()
            ?.let { shadowOf(it).lastLoadedUrl }

    private fun logIn(token: String) {
        var done = false
        ExternalUrlLoginHandler(Provider.userProfile) { done = true }
            .checkLoginIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/login?token=$token")))
        idleUntil("the login") { done }
    }

    // what a pull on the layout ends in
    private fun pull(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    private fun readerToast(title: String) = ShadowToast.getTextOfLatestToast() == "$title (the edition reader is not part of this app)"

    @Test
    fun latestEditionsOpenRefreshAndHandleDownloadFailures() {
        val server = startBackend()
        try {
            val library = launchLibrary()
            // this config has no books: no miniplayer in the top bar
            assertEquals(0, library.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container).childCount)
            LibraryActivity.goToTab("latest")
            idleUntil("the editions") { "Paper 2 May 2024" in texts(library) }
            assertEquals(listOf("Paper 3 May 2024", "Paper 2 May 2024"), texts(library).filter { it.startsWith("Paper ") })

            tapCover(library, "Paper 2 May 2024")
            idleUntil("the free edition to open") { readerToast("Paper 2 May 2024") }
            // a paid edition: signed out it asks to sign in, without the product it shows the config's page
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the sign-in page") { pageShown(library)?.endsWith("/signin.html") == true }
            logIn("basic-token")
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the paywall page") { pageShown(library)?.endsWith("/paywall.html") == true }

            // pulling refreshes the feed; an edition whose package is missing fails with a toast
            val feed = File(server.dataDir, "editions/feed.json")
            val json = JSONObject(feed.readText())
            json.getJSONArray("issues").put(
                JSONObject(json.getJSONArray("issues").getJSONObject(0).toString())
                    .put("uuid", "7f4c2f0e-1a2b-4c3d-8e9f-000000000003").put("title", "Paper 4 May 2024")
                    .put("date", "2024-05-04T06:00:00Z").put("package_url", "http://127.0.0.1:18080/editions/none"),
            )
            feed.writeText(json.toString())
            val latest = library.supportFragmentManager.fragments.filterIsInstance<LatestEditionsFragment>().first()
            pull(latest.requireView() as SwipeRefreshLayout)
            idleUntil("the new edition") { "Paper 4 May 2024" in texts(library) }
            assertTrue(!(latest.requireView() as SwipeRefreshLayout).isRefreshing)
            tapCover(library, "Paper 4 May 2024")
            idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "Downloading the edition failed: Unknown error" }
        } finally {
            server.stop()
        }
    }

    @Test
    fun bookmarkOpensItsEditionAndLogoutDeletesDownloads() {
        val server = startBackend()
        try {
            val library = launchLibrary()
            logIn("reader-token")
            LibraryActivity.goToTab("bookmarks")
            idleUntil("the bookmark") { "Council meeting, page 3" in texts(library) }
            tapCover(library, "Council meeting, page 3")
            idleUntil("the edition to open") { readerToast("Paper 2 May 2024") && "Paper 3 May 2024" in texts(library) }
            tapCover(library, "Paper 3 May 2024")
            idleUntil("the paid edition to open") { readerToast("Paper 3 May 2024") }

            val downloads = Provider.editionsStandalone.get()!!.editions.downloadedEditionsManager
            assertEquals(2, downloads.downloadedEditions().size)
            LogOutInteractor().logOut(false)
            idleUntil("the downloads to be deleted") { downloads.downloadedEditions().isEmpty() }
        } finally {
            server.stop()
        }
    }
}
