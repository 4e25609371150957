/*
 * Adds an oauth2Config to the app config and tests login through a link. A launch with an unknown
 * code leaves the user logged out. A launch with a known code posts an authorization_code grant
 * with the client id, and the user is logged in with the name returned. Logging out clears the
 * session and the access token.
 */
package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LogOutInteractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Login where the config has OAuth2: a login link's code is exchanged for tokens; logout ends the session. */
@RunWith(RobolectricTestRunner::class)
class OAuth2LoginTest {
    @Test
    fun loginLinkCodeLogsInUntilLogOut() {
        val server = startBackend { dir ->
            val config = File(dir, "distribution/appconfig.json")
            // Inserts the block just before the tabGroups key, so the JSON stays valid without
            // being parsed.
            config.writeText(
                config.readText().replace(
                    "\"tabGroups\"",
                    "\"oauth2Config\": {\"clientId\": \"news-app\", \"tokenUrl\": \"http://127.0.0.1:18080/oauth2/token\"}, \"tabGroups\"",
                ),
            )
        }
        try {
            // An unknown code still lets the library start, and the user stays logged out.
            launch("maggio://app/login?code=unknown-code")
            val login = Provider.loginStateProvider.get()!!
            val manager = Provider.oauth2LoginManager.get()!!
            assertFalse(login.isUserLoggedIn())

            launch("maggio://app/login?code=oauth-code")
            // The token request is form-encoded with the grant type, the link's code and the
            // configured client id, in that order.
            assertTrue(server.posted.any { it.path == "/oauth2/token" && it.body == "grant_type=authorization_code&code=oauth-code&client_id=news-app" })
            idleUntil("the login") { login.isUserLoggedIn() }
            assertEquals("OAuth Reader", manager.getUserName())

            LogOutInteractor().logOut(true)
            idleUntil("the logout") { !login.isUserLoggedIn() }
            assertNull(manager.currentAccessToken)
        } finally {
            server.stop()
        }
    }

    /**
     * Opens the link through LaunchActivity as a VIEW intent, waits for it to start the library,
     * and builds the library from that intent.
     */
    private fun launch(link: String) {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
        Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
    }
}
