/*
 * Follows the news cache end to end. One sports article is marked offline_enabled, and the feed
 * update caches only that one. The settings tab's offline download fails with no network; with the
 * network back, it caches every listed article except the filtered one. After the feeds and images
 * are deleted from the server, an article and its list image still come from the cache. Stopping
 * the activities lets a background vacuum remove an entry backdated past a week, but a second stop
 * on the same day removes nothing.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewsCacheTest {
    @Test
    fun articlesAreCachedOfflineOnRequestAndVacuumedInTheBackground() {
        val server = startBackend {
            val feed = File(it, "feeds/sports.json")
            // Adds offline_enabled only to the article whose original_index is 11; sports-12 stays
            // without it, as the assertNull below checks.
            feed.writeText(feed.readText().replace("\"original_index\": 11", "\"original_index\": 11, \"offline_enabled\": true"))
        }
        try {
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            idleUntil("the library to be started") { shadowOf(launch.get()).peekNextStartedActivity() != null }
            // The library is built from the intent the launch screen started, so it gets the same
            // extras.
            val controller = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup()
            val library = controller.get()
            val cache = Provider.newsCache.get()!!
            // the feeds' update caches their offline-enabled articles
            idleUntil("the offline article") { cache.article("sports-11", null) != null }
            assertNull(cache.article("sports-12", null))

            val tabs = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
            // Item 4 is the fifth tab, Settings, which holds the offline download row.
            tabs.selectedItemId = tabs.menu.getItem(4).itemId
            val connectivity = library.getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetworkInfo
            // With no active network the download fails; the old value is kept so it can be
            // restored.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            clickRow(library, R.string.ui_settings_offline_download)
            idleUntil("the failure") { library.getString(R.string.ui_settings_offline_download_failed) in texts(library) }
            shadowOf(connectivity).setActiveNetworkInfo(network)
            clickRow(library, R.string.ui_settings_offline_download)
            idleUntil("the download") { library.getString(R.string.ui_settings_offline_download_done) in texts(library) }
            for (id in listOf("front-1", "front-2", "front-3", "sports-12", "local-north-21", "local-south-31")) {
                assertNotNull(id, cache.article(id, null))
            }
            // the config's filter dropped it from the feed
            assertNull(cache.article("front-4", null))

            // read from the cache once the service no longer has it
            File(server.dataDir, "feeds").deleteRecursively()
            var title: String? = null
            // With the feeds deleted, the networking call can only answer from the cache. The
            // subscriber sets the title, and the test polls for it.
            Provider.newsNetworking.value!!.articleFeedArticle("front-2", null).subscribe { it -> title = it.article.title }
            idleUntil("the cached article") { title != null }
            assertEquals("Storm expected over the weekend", title)
            // and its list image, from the news cache
            File(server.dataDir, "images").deleteRecursively()
            // Picasso's memory copy is dropped so the image has to be loaded again.
            Picasso.get().invalidate("http://127.0.0.1:18080/images/harbour.png")
            tabs.selectedItemId = tabs.menu.getItem(0).itemId
            val list = newsFragments(library).first { it.getPosition() == 0 }.requireView().findViewById<RecyclerView>(R.id.m_n3k_content_scroll_view)
            // Clearing every ImageView first means any drawable seen afterwards was loaded after
            // the images were deleted.
            views(list).filterIsInstance<ImageView>().forEach { it.setImageDrawable(null) }
            list.adapter!!.notifyDataSetChanged()
            idleUntil("the cached image") { views(list).any { it is ImageView && it.drawable != null } }

            // in the background, entries saved over a week ago go, at most once a day
            val file = DataStorage.newsCacheFile(library, Provider.userProfile.storageLocation)!!
            val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
            // A saved_at of 0 puts the entry far beyond the one-week limit.
            fun backdate(id: String) = db.execSQL("UPDATE articles SET saved_at = ? WHERE publisher_id = ?", arrayOf<Any>(0, id))
            backdate("front-1")
            launch.pause().stop()
            controller.pause().stop()
            idleUntil("the vacuum") { cache.article("front-1", null) == null }
            assertNotNull(cache.article("front-2", null))
            controller.start()
            backdate("front-2")
            controller.stop()
            // An empty task on the file executor waits for anything queued before it. front-2
            // still being present shows that the second stop, on the same day, did not vacuum.
            ExecutorPool.fsExecutor.submit {}.get()
            assertNotNull(cache.article("front-2", null))
            db.close()
        } finally {
            server.stop()
        }
    }

    private fun clickRow(activity: Activity, title: Int) {
        idleUntil("the settings row") { activity.getString(title) in texts(activity) }
        // The title TextView's grandparent is the clickable row.
        val text = views(activity.window.decorView).single { it is android.widget.TextView && it.text == activity.getString(title) }
        (text.parent.parent as View).performClick()
    }
}
