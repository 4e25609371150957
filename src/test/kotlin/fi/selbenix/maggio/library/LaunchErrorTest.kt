/*
 * Drives LaunchActivity against a backend whose app config is deleted. The launch screen's label
 * shows the loading error with LaunchError.APP_CONFIG_404's code, the app state is
 * RECOVERABLE_ERROR and no activity is started. Once the config file is copied back into the
 * server's data directory, the library opens with no user action.
 */
package fi.selbenix.maggio.library

import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchErrorTest {
    @Test
    fun missingAppConfigShowsTheErrorWithItsCodeAndRetries() {
        // The block deletes the config from the directory it is given, so the config cannot be
        // loaded.
        val server = startBackend { File(it, "distribution/appconfig.json").delete() }
        try {
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            val label = launch.findViewById<TextView>(R.id.launch_activity_connection_error)
            idleUntil("the error") { label.text.isNotEmpty() }
            assertEquals(launch.getString(R.string.ui_error_loading_app_data, LaunchError.APP_CONFIG_404.code), label.text.toString())
            assertEquals(AppState.RECOVERABLE_ERROR, MaggioStandalone.state)
            // Nothing may be started while the config is missing.
            assertNull(shadowOf(launch).peekNextStartedActivity())
            // the sync retries: once the config is there, the library starts
            File("stubs/server/data/distribution/appconfig.json").copyTo(server.dataDir.resolve("distribution/appconfig.json"))
            idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
        } finally {
            server.stop()
        }
    }
}
