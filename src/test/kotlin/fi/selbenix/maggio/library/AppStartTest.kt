/*
 * Runs the app's startup under Robolectric's plain Application, calling AppSetup or
 * MaggioStandalone.start directly. One test feeds two debug links through LaunchActivity: one
 * carries an unsigned token and the other a token with a foreign signature. For each, it checks
 * that the token is stored, that the dialog's confirm button restarts the process, and that the
 * next setup refuses the token. The other test seeds the files dir with a stored config and asset
 * pack and checks that the launch goes on with no backend running.
 */
package fi.selbenix.maggio.library

import android.app.Application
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

/** The app's start; Robolectric doesn't start the app here, the tests start it as MaggioApplication does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStartTest {
    /**
     * Base64url without padding, the encoding JWT segments use.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Test
    fun debugLinkIsStoredAndRestartsButTokensNotSignedWithTheEmbeddedKeyAreRefused() {
        val app = RuntimeEnvironment.getApplication()
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // Sets the app up once so the launch activity can run; it is called again after each
        // restart to stand in for the new process.
        AppSetup(app)
        // claims that would turn debug mode on if the signature were the embedded key's
        val claims = b64("""{"debug_mode":true,"application_id":"${app.packageName}","exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray())
        // alg none with an empty signature segment, hence the trailing dot.
        val unsigned = b64("""{"alg":"none"}""".toByteArray()) + ".$claims."
        // An ES256 header with a 64-byte filler signature that isn't made with the embedded key.
        val foreign = b64("""{"alg":"ES256"}""".toByteArray()) + ".$claims." + b64(ByteArray(64) { 7 })
        for (token in listOf(unsigned, foreign)) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("maggio://set?token=$token"))
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, link).setup().get()
            // The token is saved under DebugMode.jwt before its signature is checked.
            assertEquals(token, preferences.getString("DebugMode.jwt", null))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the positive button's click, which starts the restart.
            shadowOf(Looper.getMainLooper()).idle()
            // Starting ProcessPhoenix is the restart that the confirmation triggers.
            assertEquals(ProcessPhoenix::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
            // the restarted app's setup checks the stored token
            AppSetup(app)
            // Neither flag turns on, so the claims weren't accepted.
            assertFalse(AlphaBuildSettings.isAlphaBuild)
            assertFalse(UrlDownloadQueueSettingsPrivateApi.isCertificatePinningDisabled)
        }
    }

    @Test
    fun withoutTheBackendTheAppLaunchesFromTheStoredConfigAndAssetPack() {
        val app = RuntimeEnvironment.getApplication()
        // what an earlier run left on the device
        File("stubs/server/data/distribution/appconfig.json").copyTo(File(app.filesDir, "appconfig.json"))
        // The pack goes under version folder 1, with the manifest beside it at the MaggioAssets
        // root.
        File("stubs/server/data/assets").copyRecursively(File(app.filesDir, "MaggioAssets/1"))
        File("stubs/server/data/assets/manifest.json").copyTo(File(app.filesDir, "MaggioAssets/manifest.json"))
        MaggioStandalone.start(app)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // No backend is started in this test, so the launch can only rest on the seeded files.
        idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
    }
}
