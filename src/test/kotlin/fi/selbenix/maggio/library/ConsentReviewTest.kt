package fi.selbenix.maggio.library

import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
            config.writeText(
                config.readText().replace(
                    "\"richieAppId\"",
                    """"privacyPolicyConfiguration": {"asset": "privacy.html", "consentKeys": ["analytics", "ads"]},
                    "reviewPromptConfig": {"launchesBeforePrompt": 1}, "inAppUpdateConfig": {"updateType": "flexible"}, "richieAppId"""",
                ),
            )
        }
        try {
            val library = launchLibrary()
            val review = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(library.getString(R.string.ui_review_prompt_message), review.findViewById<TextView>(android.R.id.message)!!.text.toString())

            val pages = library.supportFragmentManager.fragments.filter { it is AssetWebViewFragment && it.tag == "privacy policy" }
            assertEquals(1, pages.size)
            // without an answer no analytics event leaves the device
            assertTrue(server.posted.none { it.path == "/analytics" })
            val answer = shadowOf(pages[0].view as WebView).getJavascriptInterface("privacyPolicy")
            answer.javaClass.getMethod("accept").apply { isAccessible = true }.invoke(answer)
            idleUntil("the page to close") { library.supportFragmentManager.findFragmentByTag("privacy policy") == null }
            val context = NewsArticleAnalyticsDataAggregator.configuredInstance!!.analyticsContextJson()
            assertEquals(true, context["privacy_policy_consent"])
            assertEquals(listOf("analytics", "ads"), context["privacy_policy_consent_keys"])
        } finally {
            server.stop()
        }
    }
}
