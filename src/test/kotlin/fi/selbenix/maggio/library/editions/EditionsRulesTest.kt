/*
 * Tests the edition feed store, edition downloads, the ad provider registry, the remote data
 * update counter and the script-driven link parser, each called directly rather than through the
 * app's screens. The feed tests keep the feed in an in-memory SQLite database. The download test
 * runs the backend stub on a temporary copy of the stub data and steers the manager through two
 * local variables, the token and the package URL, which its lambdas read on every call.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.view.View
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.EditionProvider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.BackendServer
import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * Runs on the plain Application class, so the app's own start-up does not run and each test builds
 * only the objects it checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsRulesTest {
    /**
     * Fixed issue ids; the download test also names stub packages by them.
     */
    private val free = UUID.fromString("7f4c2f0e-1a2b-4c3d-8e9f-000000000001")
    private val paid = UUID.fromString("7f4c2f0e-1a2b-4c3d-8e9f-000000000002")

    /**
     * Builds one feed entry as JSON text, with the title "T " plus the date; extra is pasted right
     * after the cover object, so it must begin with a comma, e.g. ,"free": true makes a free
     * issue.
     */
    private fun issue(uuid: UUID, date: String, extra: String = "") =
        """{"uuid": "$uuid", "date": "$date", "title": "T $date", "product_tag": "paper", "package_url": "p/$uuid",
            "cover": {"url": "c", "width": 3, "height": 4}$extra}"""

    @Test
    fun editionProviderStoresTheFeedAndKeepsItOnAnInvalidIssue() {
        // create(null) opens an in-memory database, so the feed starts empty.
        val db = SQLiteDatabase.create(null)
        val provider = EditionProvider(db)
        // The free issue is dated 06:00 UTC on 2 May and the paid one 06:00 at +02:00 on 3 May,
        // which is 04:00 UTC on 3 May, so the paid one is still the newer.
        provider.store(JSONArray("[${issue(free, "2024-05-02T06:00:00Z", ""","free": true, "organization_tag": "org"""")}, " +
            "${issue(paid, "2024-05-03T06:00:00+02:00", ""","featured_until": "2030-01-01T00:00:00Z"""")}]"))
        // Destructures the first two entries; the checks below show the list is ordered newest
        // first.
        val (newest, older) = provider.editions()
        assertEquals(listOf(paid, free), listOf(newest.id, older.id))
        // The collection is the product tag, with the organization tag and a slash in front when
        // the entry has one.
        assertEquals(listOf("paper", "org/paper"), listOf(newest.collection, older.collection))
        assertEquals(listOf(false, true), listOf(newest.isFree, older.isFree))
        assertTrue(newest.featuredUntil != null && older.featuredUntil == null)
        assertEquals(4, newest.cover.height)
        assertEquals("p/$paid", provider.packageUrl(paid))
        // An unknown id gives null rather than an error.
        assertNull(provider.edition(UUID.randomUUID()))

        // a free flag stored as text is read too
        db.execSQL("UPDATE issues SET is_available_free = ? WHERE uuid = ?", arrayOf("TRUE", paid.toString()))
        // The column now holds the text TRUE, and edition() still reads it as free.
        assertTrue(provider.edition(paid)!!.isFree)

        // an unreadable date fails the whole update, and the stored feed stays
        assertTrue(runCatching { provider.store(JSONArray("[${issue(UUID.randomUUID(), "2024-05-04")}]")) }.isFailure)
        // The date 2024-05-04 has no time part, so store throws; both earlier entries are still
        // listed, so the failed update replaced nothing.
        assertEquals(2, provider.editions().size)
    }

    @Test
    fun editionDownloadsTellTheirFailures() {
        val data = Files.createTempDirectory("server-data").toFile()
        File("stubs/server/data").copyRecursively(data)
        val server = BackendServer.start(data, "http://127.0.0.1:18080/")
        val dir = Files.createTempDirectory("editions").toFile()
        // The manager's lambdas read token and url on each download, so changing them between
        // calls changes what the next download sees.
        var token: String? = null
        var url: String? = null
        val manager = DownloadedEditionsManager({ dir }, object : TokenProvider {
            override suspend fun token() = token
        }) { url }
        val edition = EditionProvider(SQLiteDatabase.create(null)).run {
            store(JSONArray("[${issue(paid, "2024-05-03T06:00:00Z")}]"))
            edition(paid)!!
        }
        // Runs one download and returns its DownloadInfoException, or null on success; an
        // exception of any other type makes the cast throw.
        fun failure(): DownloadInfoException? = runCatching { runBlocking { manager.download(edition) } }.exceptionOrNull() as DownloadInfoException?
        try {
            // With no URL yet, the download fails as Unknown.
            assertEquals(DownloadInfoException.Unknown, failure())
            // This package downloads even with no token, as the success below shows.
            url = "http://127.0.0.1:18080/editions/packages/$free"
            assertNull(failure())
            // A finished download is both reported and listed; delete removes it so the later
            // failures start with nothing downloaded.
            assertTrue(manager.isDownloaded(paid) && manager.downloadedEditions().single().id == paid)
            manager.delete(paid)
            assertFalse(manager.isDownloaded(paid))

            // The paid package goes through the entitlement checks: no token gives NoToken, an
            // unreadable token gives InvalidEntitlements, and a readable token without the product
            // gives NoEntitlements.
            url = "http://127.0.0.1:18080/editions/packages/$paid"
            assertEquals(DownloadInfoException.NoToken, failure())
            token = "unknown.jwt"
            assertEquals(DownloadInfoException.InvalidEntitlements, failure())
            token = "eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJzdWIiOiJyZWFkZXItMyIsIm5hbWUiOiJCYXNpYyBSZWFkZXIifQ."
            assertEquals(DownloadInfoException.NoEntitlements, failure())
            // A package the server does not have is Unknown, not an entitlement error.
            url = "http://127.0.0.1:18080/editions/packages/${UUID.randomUUID()}"
            assertEquals(DownloadInfoException.Unknown, failure())
            server.stop()
            // With the server stopped the request cannot connect, which is reported as Network.
            assertEquals(DownloadInfoException.Network, failure())
            // None of the failed downloads leaves an edition behind.
            assertTrue(manager.downloadedEditions().isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun adRegistryKeepsTheFirstProviderAndOnlyTheCurrentContextClears() {
        // Records the last context and IAB consent string it was given; the US string is ignored.
        class Recorder : AdViewProvider {
            var given: Context? = null
            var consent: String? = null
            override fun createAdView(adData: String, width: Int, height: Int) = object : AdViewContainer {
                override val view = View(RuntimeEnvironment.getApplication())
                override fun destroy() = Unit
            }
            override fun setIabConsentString(consentString: String) {
                consent = consentString
            }
            override fun setUsPrivacyConsentString(consentString: String) = Unit
            override fun setContext(context: Context?) {
                given = context
            }
        }
        val registry = AdViewProviderRegistry()
        val first = Recorder()
        val second = Recorder()
        // Both register under the same key; the first stays, and a key with no provider gives
        // null.
        registry.registerAdProvider("a", first)
        registry.registerAdProvider("a", second)
        assertTrue(registry.createAdView("a", "x", 1, 1) != null && registry.createAdView("b", "x", 1, 1) == null)
        // Consent reaches only the registered provider, so second never sees the IAB string.
        registry.onPrivacyPolicyChanged("IAB", "US", emptyList())
        assertEquals("IAB" to null, first.consent to second.consent)

        // Two separate wrappers, so the checks can tell them apart by identity.
        val old = ContextWrapper(RuntimeEnvironment.getApplication())
        val current = ContextWrapper(RuntimeEnvironment.getApplication())
        registry.updateContext(old, old)
        registry.updateContext(current, current)
        // Clearing with a context that is no longer the current one is ignored, so first keeps
        // current.
        registry.updateContext(old, null)
        assertTrue(first.given === current)
        registry.updateContext(current, null)
        // Clearing the current context passes null; second, never registered, was never given a
        // context.
        assertNull(first.given)
        assertNull(second.given)
    }

    @Test
    fun remoteDataUpdatingHoldsUntilTheLastUpdateFinishes() {
        // Starts and finishes are counted: updating stays true until as many finishes as starts
        // have come, and the extra finish leaves no debt, since one later start makes it true
        // again.
        val coordinator = RemoteDataUpdateCoordinator()
        coordinator.onStartedUpdatingData()
        coordinator.onStartedUpdatingData()
        coordinator.onFinishedUpdatingData()
        assertTrue(coordinator.updating.value)
        coordinator.onFinishedUpdatingData()
        coordinator.onFinishedUpdatingData()
        assertFalse(coordinator.updating.value)
        coordinator.onStartedUpdatingData()
        assertTrue(coordinator.updating.value)
    }

    @Test
    fun linkParserReadsEachResultAndElseGivesNone() {
        // The script's parse(url) splits on a colon and returns the named type with every field
        // set to the part after it, returns null, or throws.
        val parser = UniversalLinkParser(
            """function parse(url) {
                var p = url.split(':');
                if (p[0] == 'throw') throw new Error('bad');
                return p[0] == 'null' ? null : { type: p[0], id: p[1], name: p[1], url: p[1], filename: p[1], info: { from: p[1] } };
            }""",
        )
        assertEquals(UniversalLinkParserResult.Article("7"), parser.parse("article:7"))
        assertEquals(UniversalLinkParserResult.Edition(free), parser.parse("edition:$free"))
        assertEquals(UniversalLinkParserResult.Tab("News"), parser.parse("tab:News"))
        assertEquals(UniversalLinkParserResult.SignIn(mapOf("from" to "x")), parser.parse("signIn:x"))
        // A null result, a script error, an unknown type and an edition id that is not a UUID all
        // give None; the link is the assertion message.
        for (link in listOf("null:1", "throw:1", "other:1", "edition:not-a-uuid")) {
            assertEquals(link, UniversalLinkParserResult.None, parser.parse(link))
        }
        // After invalidate the script is no longer used, so even a link it read before gives None.
        parser.invalidate()
        assertEquals(UniversalLinkParserResult.None, parser.parse("article:7"))
    }
}
