/*
 * Launches the app against the test backend and checks two things: the library's five bottom tabs
 * are in order, and the first tab lists its articles without the one the config's filter drops. It
 * then draws the whole window into a bitmap and writes it to a PNG file, so the screen can be
 * inspected after the run.
 */
package fi.selbenix.maggio.library

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.standalone.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.BackendServer
import java.io.File

/** The start: the app launches against the backend stand-in and opens the library. README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchTest {
    /**
     * Kept in a field so stopServer stops it after the test, even when an assertion fails.
     */
    private var server: BackendServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun launchOpensTheLibraryWithTheFirstTabsArticles() {
        server = startBackend()
        val library = launchLibrary()
        val shown = texts(library)
        // Printed so a failing run shows what the screen held.
        println("SCREEN TEXTS:\n" + shown.joinToString("\n") { "  $it" })
        val tabs = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).menu
        assertEquals(listOf("News", "Local", "Editions", "Saved", "Settings"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        assertTrue(shown.contains("Town council approves new library"))
        // the config's filter script drops the withdrawn story
        assertTrue(shown.none { it == "Withdrawn story" })

        val decor = library.window.decorView
        // The qualifiers give a 360 by 640 dp screen, which is 720 by 1280 pixels at xhdpi's
        // density of 2. NATIVE graphics mode makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/library.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${png.absolutePath}")
    }
}
