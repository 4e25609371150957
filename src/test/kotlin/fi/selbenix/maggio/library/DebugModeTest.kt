package fi.selbenix.maggio.library

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DebugModeTest {
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Test
    fun debugLinkIsStoredAndRestartsButTokensNotSignedWithTheEmbeddedKeyAreRefused() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // claims that would turn debug mode on if the signature were the embedded key's
        val claims = b64("""{"debug_mode":true,"application_id":"${app.packageName}","exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray())
        val unsigned = b64("""{"alg":"none"}""".toByteArray()) + ".$claims."
        val foreign = b64("""{"alg":"ES256"}""".toByteArray()) + ".$claims." + b64(ByteArray(64) { 7 })
        for (token in listOf(unsigned, foreign)) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("maggio://set?token=$token"))
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, link).setup().get()
            assertEquals(token, preferences.getString("DebugMode.jwt", null))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(ProcessPhoenix::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
            // what the restarted app does with the stored token
            DebugMode.setDebugModeIfNeeded(app, preferences)
            assertFalse(AlphaBuildSettings.isAlphaBuild)
            assertFalse(UrlDownloadQueueSettingsPrivateApi.isCertificatePinningDisabled)
        }
    }
}
