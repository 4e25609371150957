package fi.selbenix.maggio.library

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.google.firebase.messaging.RemoteMessage
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.notifications.PushMessagingService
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Paywall and push: welcome view, push registration and messages, metered paywall, purchase and restore. */
@RunWith(RobolectricTestRunner::class)
class PaywallPushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pushOpensArticlesBehindTheMeteredPaywall() {
        // With free_articles at 1, the first metered article uses the only free read and the
        // second one meets the paywall. The welcome page is set to show on launch.
        val server = startBackend { dir ->
            val config = File(dir, "distribution/appconfig.json")
            config.writeText(
                config.readText().replace("\"free_articles\": 2", "\"free_articles\": 1")
                    .replace("\"tabGroups\"", "\"showOnLaunchConfigurations\": [{\"asset\": \"welcome.html\"}], \"tabGroups\""),
            )
        }
        try {
            val library = launchLibrary()
            val welcome = page(library, "welcome.html")
            assertTrue(URL(shadowOf(welcome).lastLoadedUrl).readText().contains("Welcome to the news"))
            call(welcome, "close")
            idleUntil("the welcome page to close") { welcome.parent == null }

            // single() requires exactly one registration before notifications are turned off.
            val registration = server.posted.single { it.path == "/push/register" }.body
            assertTrue(registration.contains("\"platform\":\"android\"") && registration.contains("\"enabled\":true"))

            // the push service finds the app's messaging service through the manifest
            val service = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            assertEquals(PushMessagingService::class.java.name, service.single().serviceInfo.name)

            // the first metered article is free, with the meter overlay
            val storm = tap(notification("article_id" to "front-2"))
            page(storm, "meter_overlay.html")
            // 1 free article minus the one just read leaves 0.
            assertEquals(0, Provider.paywall.value!!.freeArticlesLeft)
            // with notifications off, the permission is asked; refused, the token is deregistered
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            val marathon = tap(notification("article_id" to "sports-12"))
            val request = shadowOf(marathon).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            // The shadow does not answer the request, so the denied result is passed in directly.
            marathon.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            idleUntil("the deregistration") { server.posted.any { it.path == "/push/register" && it.body.contains("\"enabled\":false") } }
            // the next metered article is behind the paywall overlay
            val overlay = page(marathon, "paywall_overlay.html")
            // The article is loaded but hidden under the overlay.
            assertTrue(articlePage(marathon, "Marathon route announced").visibility != View.VISIBLE)

            // the store takes no payment: the article stays behind the paywall
            call(overlay, "purchase", "monthly")
            assertFalse(Provider.paywall.value!!.hasAccess)
            assertTrue(overlay.parent != null)
            // restore, restore again and login follow at once: a refresh asked while one runs is sent after it
            call(overlay, "restore")
            assertEquals(app.getString(R.string.ui_no_subscription_to_restore), ShadowToast.getTextOfLatestToast())
            // From here on the store reports a "monthly" purchase. The finally block resets it so
            // other tests see an empty store.
            BillingClient.setPurchasesForTest(listOf("monthly"))
            call(overlay, "restore")
            assertEquals(app.getString(R.string.ui_subscription_restored), ShadowToast.getTextOfLatestToast())

            // a login that gives access, arriving while the restore's refresh runs, starts the library once its
            // answer came, closes the paywall and shows the article in view
            tap(Intent(Intent.ACTION_VIEW, Uri.parse("maggio://app/login?token=reader-token"))) {
                // This runs after LaunchActivity has started the library and before the library is
                // built. The login has already set the entitlements' jwt by then.
                assertTrue(Provider.entitlementsProvider.get()!!.jwt != null)
            }
            idleUntil("the article text") { articlePage(marathon, "Marathon route announced").visibility == View.VISIBLE }
            // The entitlements request carries the restored "monthly" product.
            assertTrue(server.posted.any { it.path == "/entitlements" && it.body.contains("\"monthly\"") })
            assertTrue(views(marathon.window.decorView).none { it is WebView && shadowOf(it).lastLoadedUrl?.endsWith("/paywall_overlay.html") == true })

            // a message naming a tab opens it
            val saved = tap(notification("tab" to "Saved"))
            val tabs = saved.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
            idleUntil("the saved tab") { tabs.menu.findItem(tabs.selectedItemId).title == "Saved" }
        } finally {
            // Resets the store so later tests do not see the purchase.
            BillingClient.setPurchasesForTest(emptyList())
            server.stop()
        }
    }

    /** Delivers a push message as the push service would; returns the notification's tap intent. */
    private fun notification(target: Pair<String, String>): Intent {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = manager.allNotifications
        // task_id is built from the target's value, so each message differs, e.g. "task-front-2".
        Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf("task_id" to "task-${target.second}", "title" to "News", "body" to "Read it", target)))
        // Subtracting the earlier notifications leaves only this message's one. single() fails if
        // none or more than one was posted.
        val posted = (manager.allNotifications - before.toSet()).single()
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.channelId)
        assertTrue(manager.notificationChannels.any { it.id == posted.channelId })
        return shadowOf(posted.contentIntent).savedIntent
    }

    private fun tap(intent: Intent, onStarted: () -> Unit = {}): LibraryActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // the permission request of an earlier library is among the started activities, and is passed over
        var started: Intent? = null
        idleUntil("the library to be started") {
            // nextStartedActivity consumes each intent, and generateSequence stops at the first
            // null. Activities started before the library are dropped.
            started = generateSequence { shadowOf(launch).nextStartedActivity }.firstOrNull { it.component?.className == LibraryActivity::class.java.name }
            started != null
        }
        onStarted()
        return Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get()
    }

    private fun page(activity: Activity, file: String): WebView {
        var found: WebView? = null
        // Polls until some WebView's last loaded URL ends with "/file".
        idleUntil(file) { views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadedUrl?.endsWith("/$file") == true }.also { found = it } != null }
        return found!!
    }

    /**
     * Articles are loaded with loadDataWithBaseURL, so they are found by the title in their data
     * rather than by URL. first() throws if no such page exists.
     */
    private fun articlePage(activity: Activity, title: String): WebView =
        views(activity.window.decorView).filterIsInstance<WebView>().first { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(title) == true }

    /** Calls the page's `purchaseFlow` interface as the page's script would. */
    private fun call(page: WebView, name: String, vararg args: String) {
        val target = shadowOf(page).getJavascriptInterface("purchaseFlow")
        // Methods are looked up by name, so an overloaded name makes single() fail. isAccessible
        // allows calling them on a non-public class.
        target.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(target, *args)
        // Runs the work the call posted to the main looper before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
