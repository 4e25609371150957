/*
 * Tests core rules without Robolectric starting the app: the SD card missing at startup, where
 * storage paths lead for each storage option, analytics sessions over time, and how often the
 * review prompt shows. Each test builds only the pieces it needs, such as UserProfile,
 * LibraryAnalytics or ReviewPromptManager, and drives state by hand. Storage state goes through
 * ShadowEnvironment, time through ShadowSystemClock, and launches through the prompt's tracker.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.LocaleContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** Rules of the app core; the app isn't started by Robolectric here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreLogicTest {
    /**
     * Read on each use, since Robolectric makes a new application for each test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun missingSdCardAsksAndTheAppFallsBackToInternalStorage() {
        // External storage is chosen before start with no card set up, so startup finds it
        // missing.
        UserProfile.newInstance(app).storageLocation = StorageOption.EXTERNAL
        // as MaggioApplication starts it
        MaggioStandalone.start(app)
        assertEquals(AppState.SD_CARD_MISSING, MaggioStandalone.state)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The launch shows the missing-card alert; its positive button switches to internal
        // storage and restarts the process.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ui_data_storage_missing_sd_alert_message), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StorageOption.INTERNAL, UserProfile.newInstance(app).storageLocation)
        assertEquals(ProcessPhoenix::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
        // Only the restart is started, and nothing follows it.
        assertNull(shadowOf(launch).nextStartedActivity)
    }

    @Test
    fun dataGoesToTheSdCardOnlyWhileOneIsMounted() {
        // The first external files dir is marked removable and mounted, so the external option
        // resolves to it.
        val card = app.getExternalFilesDirs(null)[0]
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        // External paths go under a folder named after the package on the card, and the lookup
        // creates the cache's folder.
        assertEquals(File(card, "${app.packageName}/NewsCache/newscache.db"), DataStorage.newsCacheFile(app, StorageOption.EXTERNAL))
        assertTrue(File(card, "${app.packageName}/NewsCache").isDirectory)
        // Internal storage doesn't use the card; it resolves to maggionews2 under filesDir.
        assertEquals(File(app.filesDir, "maggionews2"), DataStorage.maggioNewsDir(app, StorageOption.INTERNAL))
        assertFalse(DataStorage.isUsingSdCardStorageButIsNotAvailable(StorageOption.EXTERNAL, app))
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED)
        // Once the card is removed, the external cache file is null instead of a path.
        assertNull(DataStorage.newsCacheFile(app, StorageOption.EXTERNAL))
        assertTrue(DataStorage.isUsingSdCardStorageButIsNotAvailable(StorageOption.EXTERNAL, app))
        // Internal storage isn't flagged missing, even with the card removed.
        assertFalse(DataStorage.isUsingSdCardStorageButIsNotAvailable(StorageOption.INTERNAL, app))
    }

    /**
     * Instrumenting the analytics package sends its clock reads through Robolectric, so
     * ShadowSystemClock.advanceBy moves the time the session timeout is measured by.
     */
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.maggio.library.analytics"])
    fun sessionGoesOnWithinHalfAnHourAndAttributesCanBeRemoved() {
        val written = ArrayList<Event>()
        // Collects every event in order instead of sending it.
        LibraryAnalytics.configure(listOf(object : LibraryEventLogger {
            override fun logEvent(event: Event) { written.add(event) }
        }), AnalyticsSessionIdCoordinator(), ScreenIdCoordinator())
        // Plan is added before the session starts, so it appears on Session Start.
        LibraryAnalytics.addExternalAttributes(mapOf("Plan" to "monthly"))
        LibraryAnalytics.startSession()
        // A null value removes the attribute, so Session End carries no Plan.
        LibraryAnalytics.addExternalAttributes(mapOf("Plan" to null))
        LibraryAnalytics.endSession()
        // A 29-minute gap is within the timeout, so the resume keeps the first session id, and the
        // End at index 3 matches index 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29))
        LibraryAnalytics.resumeSession()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        LibraryAnalytics.endSession()
        // 31 minutes after the last end is past the half hour, so this resume gets a new session
        // id, and index 4 differs from index 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        LibraryAnalytics.resumeSession()
        assertEquals(listOf("Session Start", "Session End", "Session Resume", "Session End", "Session Resume"), written.map { it.name })
        val sessions = written.map { it.attributes["SessionId"] }
        assertEquals("monthly", written[0].attributes["Plan"])
        assertFalse(written[1].attributes.containsKey("Plan"))
        assertEquals(sessions[0], sessions[3])
        assertNotEquals(sessions[0], sessions[4])
    }

    @Test
    fun reviewPromptShowsOnceAfterTheConfiguredLaunches() {
        LocaleContextHolder.configure(app, null)
        // With a config of 2, the prompt may show from the second launch on, and only once.
        val manager = ReviewPromptManager(ReviewPromptConfig(2), AndroidVersionUtils.legacyPreferences(app))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Resets dialogs first so an old one can't count, gives the manager its chance, and
        // reports whether a dialog is showing.
        fun promptShown(): Boolean {
            ShadowDialog.reset()
            manager.opportunityToDisplayPrompt(activity)
            return ShadowDialog.getLatestDialog()?.isShowing == true
        }
        // One launch is below the threshold of 2, so there is no prompt.
        manager.tracker.onAppLaunch()
        assertFalse(promptShown())
        // The second launch meets the threshold, and the prompt shows.
        manager.tracker.onAppLaunch()
        assertTrue(promptShown())
        // On the third launch the prompt has already been shown, so it stays hidden.
        manager.tracker.onAppLaunch()
        assertFalse(promptShown())
    }
}
