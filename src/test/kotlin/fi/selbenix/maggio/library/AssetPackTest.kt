/*
 * Walks one LaunchActivity through its launch branches by reading the error label. First there is
 * no backend, so the config error shows. Next comes a backend whose manifest lists no files, so
 * the asset pack error shows and nothing is started. Last, the manifest names a font that the
 * config's title uses. The files change in server.dataDir while the activity keeps retrying, and
 * the last step checks that the font is stored under the new version and used by the library's app
 * bar title; legacy graphics mode lets the typeface's shadow report the font's family name.
 */
package fi.selbenix.maggio.library

import android.graphics.Typeface
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyTypeface
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The launch's branches: config unreachable, asset pack invalid, then a valid pack whose font the library uses. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AssetPackTest {
    @Test
    fun launchRetriesUntilTheConfigAndAValidAssetPackAreThere() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val label = launch.findViewById<TextView>(R.id.launch_activity_connection_error)
        // Compares against the localized message formatted with the error's code, so the label
        // must show exactly that error.
        fun shows(error: LaunchError) = label.text.toString() == launch.getString(R.string.ui_error_loading_app_data, error.code)
        // No backend is running yet, so the config can't be fetched.
        idleUntil("the unreachable config's error") { shows(LaunchError.APP_CONFIG) }

        // a pack whose manifest names no files is refused
        val server = startBackend { dir ->
            File(dir, "assets/manifest.json").writeText("""{"version": "2", "files": []}""")
            val config = File(dir, "distribution/appconfig.json")
            // Inserts a title config right after the topBarConfig brace, naming the Serif font
            // that the third pack adds.
            config.writeText(config.readText().replace("\"topBarConfig\": {", "\"topBarConfig\": {\"titleConfig\": {\"font\": \"Serif\", \"size\": 18, \"colorGroup\": \"#000000\"},"))
        }
        try {
            idleUntil("the asset pack's error") { shows(LaunchError.ASSET_PACK) }
            assertTrue(ShadowLog.getLogsForTag("maggio").any { it.msg.contains("Invalid asset pack received") })
            // A refused pack must not let the launch go on.
            assertFalse(shadowOf(launch).peekNextStartedActivity() != null)

            // The font is written before the manifest that lists it, so the pack is never seen
            // naming a file that isn't there yet.
            File(server.dataDir, "assets/Serif.ttf").writeText("font")
            File(server.dataDir, "assets/manifest.json").writeText("""{"version": "3", "files": ["paywall.html", "mraid.js", "Serif.ttf"]}""")
            idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
            // Stored under the manifest's version, 3.
            val font = File(launch.filesDir, "MaggioAssets/3/Serif.ttf")
            assertEquals("font", font.readText())
            // The progress bar ends at 100 once the pack is in place.
            assertEquals(100, launch.findViewById<ProgressBar>(R.id.launch_activity_progress_bar).progress)

            val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
            val title = library.findViewById<TextView>(R.id.m_appbar_title)
            idleUntil("the title") { title.text.isNotEmpty() }
            // The title's typeface isn't the default, and its family name is the stored file's
            // name, Serif.ttf.
            assertFalse(title.typeface == Typeface.DEFAULT)
            assertEquals(font.name, Shadow.extract<ShadowLegacyTypeface>(title.typeface).fontDescription.familyName)
        } finally {
            server.stop()
        }
    }
}
