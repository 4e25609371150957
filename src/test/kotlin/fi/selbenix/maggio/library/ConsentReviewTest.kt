/*
 * Adds privacy policy, review prompt and flexible in-app update settings to the app config by text
 * replacement, then follows one library session. The review prompt shows after the first launch.
 * An update is offered only after the store flag is set and the library comes back to the
 * foreground, which also fetches the config again. Accepting through the privacy page's JavaScript
 * interface closes the page and sets the consent values in the analytics context, and the test
 * checks that no analytics post leaves before that. The update flag is reset in finally so that
 * later tests don't see it.
 */
package fi.selbenix.maggio.library

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConsentReviewTest {
    @Test
    fun privacyPolicyAndReviewPromptShowWhenTheConfigAsks() {
        val server = startBackend { dir ->
            val config = File(dir, "distribution/appconfig.json")
            // The new keys go in front of richieAppId, so the replacement relies on that key being
            // in the config; launchesBeforePrompt of 1 makes this first launch enough for the
            // review prompt.
            config.writeText(
                config.readText().replace(
                    "\"richieAppId\"",
                    """"privacyPolicyConfiguration": {"asset": "privacy.html", "consentKeys": ["analytics", "ads"]},
                    "reviewPromptConfig": {"launchesBeforePrompt": 1}, "inAppUpdateConfig": {"updateType": "flexible"}, "richieAppId"""",
                ),
            )
        }
        try {
            val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            idleUntil("the library to be started") { shadowOf(launcher.get()).peekNextStartedActivity() != null }
            val libraryController = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup()
            val library = libraryController.get()
            // The launcher is stopped now, so only the library takes part in the later background
            // and foreground cycle.
            launcher.pause().stop()
            idleUntil("articles to be listed") { texts(library).contains("Town council approves new library") }
            // The latest dialog is taken to be the review prompt, and its message text is checked.
            val review = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(library.getString(R.string.ui_review_prompt_message), review.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // no update is offered while the store has none
            val updateMessage = library.getString(R.string.ui_in_app_update_message)
            assertFalse(texts(library).contains(updateMessage))
            // From here the store reports an update; the message appears only after the next
            // return to the foreground below.
            AppUpdateManager.setUpdateAvailableForTest(true)

            // Privacy policy pages are the AssetWebViewFragments tagged "privacy policy".
            fun pages() = library.supportFragmentManager.fragments.filter { it is AssetWebViewFragment && it.tag == "privacy policy" }
            // back in the foreground the app config is synced again; the page stays once
            libraryController.pause().stop().restart().resume()
            // Counts at least two fetches of appconfig.json, the launch's and this one; the prefix
            // match also counts requests with a query string.
            idleUntil("the config to be synced again") { server.requested.toList().count { it.startsWith("/distribution/appconfig.json") } >= 2 }
            shadowOf(Looper.getMainLooper()).idle()
            // A second sync must not put another privacy page on top of the first.
            assertEquals(1, pages().size)
            // with one in the store, the prompt starts the config's flexible update
            assertTrue(texts(library).contains(updateMessage))
            views(library.window.decorView).filterIsInstance<Button>().single { it.text == library.getString(R.string.ui_in_app_update_button) }.performClick()
            // Tapping the button starts the update type the config names, and the message then
            // goes away.
            assertEquals(AppUpdateManager.FLEXIBLE, AppUpdateManager.startedUpdateType)
            assertFalse(texts(library).contains(updateMessage))
            // without an answer no analytics event leaves the device
            assertTrue(server.posted.toList().none { it.path == "/analytics" })

            // The page's privacyPolicy JavaScript interface is taken from the shadow, and its
            // accept method is called by reflection, as the page's script would call it.
            val answer = shadowOf(pages()[0].view as WebView).getJavascriptInterface("privacyPolicy")
            answer.javaClass.getMethod("accept").apply { isAccessible = true }.invoke(answer)
            idleUntil("the page to close") { pages().isEmpty() }
            // the context that feed filters and pages get
            val context = Provider.analyticsContextProvider.get()!!.analyticsContext()
            assertEquals(true, context["privacy_policy_consent"])
            assertEquals(listOf("analytics", "ads"), context["privacy_policy_consent_keys"])
            // Going to the background again produces events, and with consent given they now reach
            // /analytics.
            libraryController.pause().stop()
            idleUntil("an analytics event") { server.posted.toList().any { it.path == "/analytics" } }
            val event = JSONObject(server.posted.toList().first { it.path == "/analytics" }.body)
            // CCPAOptOut is false once the policy is accepted.
            assertFalse(event.getJSONObject("attributes").getBoolean("CCPAOptOut"))
        } finally {
            AppUpdateManager.setUpdateAvailableForTest(false)
            server.stop()
        }
    }
}
