/*
 * Checks the library screen against a backend stub whose config is edited to add an alert, a books
 * config, an external consent config and a front section banner ad. Each test launches the library
 * and checks one area: the alert dialog, the top bar, tab switching and the loading indicator
 * driven by the shared update coordinator; the ad provider's context, consent and per-page banner;
 * or opening and closing settings.
 */
package fi.selbenix.maggio.library.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.launchLibrary
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startBackend
import fi.selbenix.maggio.library.texts
import fi.selbenix.maggio.library.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    private lateinit var server: BackendServer

    /**
     * Parses the config as JSON, lets edit change the object in place and writes it back, so all
     * other keys are kept.
     */
    private fun editConfig(dir: File, edit: (JsonObject) -> Unit) {
        val file = File(dir, "distribution/appconfig.json")
        file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(edit).toString())
    }

    /**
     * Keeps the IAB string and appends the US string after a space, so after both calls consent
     * reads e.g. "IAB1 1YNN"; it creates no ad views.
     */
    private class RecordingAdProvider : AdViewProvider {
        var consent = ""
        var given: Context? = null

        override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? = null

        override fun setIabConsentString(consentString: String) {
            consent = consentString
        }

        override fun setUsPrivacyConsentString(consentString: String) {
            consent += " $consentString"
        }

        override fun setContext(context: Context?) {
            given = context
        }
    }

    // The tests run on the one app start of this class, so on the same data.
    @Before
    fun startServer() {
        server = startBackend { dir ->
            editConfig(dir) {
                it.add("alert", JsonParser.parseString("""{"identifier": "a1", "title": "Notice", "message": "Maintenance tonight"}"""))
                // An empty booksConfig is enough for the books miniplayer, as the child count of 1
                // below shows.
                it.add("booksConfig", JsonObject())
                it.add("externalCmpConfig", JsonObject())
                // The banner size is in density-independent units; the test looks for a view of
                // 320 by 50 times the display density.
                it.add("frontSectionBannerAd", JsonParser.parseString("""{"adProvider": "richie", "adData": "slot-1", "width": 320, "height": 50}"""))
            }
        }
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun libraryShowsTopBarTabsIndicatorAlertAndBooks() {
        val library = launchLibrary()
        // The config's alert is up right after launch.
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertEquals("Maintenance tonight", (alert.findViewById<TextView>(android.R.id.message)).text.toString())
        alert.dismiss()
        // Runs the main-thread work left by the dismissal before the next config update.
        shadowOf(Looper.getMainLooper()).idle()
        // Another config update with the same alert shows no new dialog: the latest dialog is
        // still the dismissed one.
        library.onAppConfigUpdated()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === alert)

        // top bar: the tab's name (no logo), Search and Settings, and the books miniplayer
        assertEquals("News", library.findViewById<TextView>(R.id.m_appbar_title).text.toString())
        assertTrue(library.findViewById<View>(R.id.m_appbar_search_button).isShown)
        assertTrue(library.findViewById<View>(R.id.m_appbar_settings_button).isShown)
        assertEquals(1, library.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container).childCount)

        val tabs = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        LibraryActivity.goToTab("Editions")
        // Editions is the menu item with id 2, sports the one with id 0.
        idleUntil("the editions tab") { tabs.selectedItemId == 2 }
        assertEquals("Editions", library.findViewById<TextView>(R.id.m_appbar_title).text.toString())
        LibraryActivity.goToTab("sports")
        idleUntil("the sports page") { tabs.selectedItemId == 0 && "Local team wins the cup final" in texts(library) }

        val indicator = library.findViewById<SwipeRefreshLayout>(R.id.m_remote_data_loading_indicator)
        // The coordinator is shared through its holder, so an update started here drives the
        // screen's indicator.
        val coordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
        coordinator.onStartedUpdatingData()
        idleUntil("the indicator") { indicator.isRefreshing }
        coordinator.onFinishedUpdatingData()
        idleUntil("the indicator to stop") { !indicator.isRefreshing }
        // The indicator only shows updates; it cannot be pulled.
        assertFalse(indicator.isEnabled)
    }

    @Test
    fun adProvidersGetContextConsentAndFillTheFeedsBannerSlot() {
        val ads = RecordingAdProvider()
        // Registered before launch so the library gives its activity to the provider as its
        // context.
        AdViewProviderRegistryHolder.adViewProviderRegistry.registerAdProvider("test", ads)
        val library = launchLibrary()
        assertTrue(ads.given === library)
        // the ad SDK's banner, at the bottom of the front section at the config's size
        val density = library.resources.displayMetrics.density
        // Matches shown views at bottom centre whose pixel size is the config's 320 by 50 scaled
        // by density, e.g. 640 by 100 at density 2.
        fun banners() = views(library.window.decorView).filter { view ->
            val params = view.layoutParams as? FrameLayout.LayoutParams
            params != null && view.isShown && params.gravity == Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL &&
                params.width == (320 * density).toInt() && params.height == (50 * density).toInt()
        }
        // Exactly one banner is shown, the front section's.
        val front = banners().single()
        (Provider.privacyPolicyConsent.get() as PrivacyPolicyConsent).setConsent(listOf("ads"), "IAB1", "1YNN")
        // Setting consent passes the IAB string and then the US string to the provider.
        assertEquals("IAB1 1YNN", ads.consent)

        // each page has its banner, shown only while the page is
        LibraryActivity.goToTab("sports")
        // The sports page shows its own banner, and the front one has been taken out of its
        // parent.
        idleUntil("the sports banner") { banners().singleOrNull()?.let { it !== front } == true }
        assertNull(front.parent)
    }

    @Test
    fun settingsOpensFromTheTopBarWithItsListAndCloses() {
        val library = launchLibrary()
        library.findViewById<View>(R.id.m_appbar_settings_button).performClick()
        // Settings is ready once its cached news line appears.
        idleUntil("the settings list") { texts(library).any { it.startsWith("Cached news: ") } }
        val shown = texts(library)
        assertTrue(shown.containsAll(listOf("Clear news cache", "Download news for offline reading")))
        // no SD card here, and no privacy policy page in the config
        assertFalse("Storage location" in shown || "Privacy policy" in shown)
        val close = library.findViewById<TextView>(R.id.settings_close_button)
        assertEquals("Close", close.text.toString())
        close.performClick()
        // Closing removes the settings fragment, found by its tag.
        idleUntil("settings to close") { library.supportFragmentManager.findFragmentByTag(FragmentPresenter.SETTINGS_TAG) == null }
        assertFalse("Clear news cache" in texts(library))
    }
}
