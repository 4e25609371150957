package fi.selbenix.maggio.library

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Starts the backend stand-in on a copy of stubs/server/data, first changed by [edit]. */
fun startBackend(edit: (File) -> Unit = {}): BackendServer {
    // Each call gets a fresh copy, so edits never touch stubs/server/data. The relative path needs
    // the module root as the working directory.
    val dir = Files.createTempDirectory("server-data").toFile()
    File("stubs/server/data").copyRecursively(dir)
    edit(dir)
    // The server answers at the app's own distribution endpoint, so the app reaches it unchanged.
    val endpoint = RuntimeEnvironment.getApplication().getString(R.string.m_distribution_service_endpoint)
    return BackendServer.start(dir, endpoint)
}

/** Runs the main looper (and its clock) while background work goes on, until [condition] holds. */
fun idleUntil(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, because idleFor moves only the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Advancing the looper clock 50 ms lets delayed posts run, and the sleep gives background
        // threads time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Launches the app as Android would and returns the library it opens. */
fun launchLibrary(): LibraryActivity {
    val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    idleUntil("the library to be started") { shadowOf(launch).peekNextStartedActivity() != null }
    val intent = shadowOf(launch).nextStartedActivity
    val library = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
    idleUntil("articles to be listed") { texts(library).any { it.contains("Town council") } }
    return library
}

/** Destroys the fragment's view and makes a new one, as a pager or the back stack does. */
fun remakeView(fragment: Fragment) {
    // commitNow runs each transaction at once, so the old view is destroyed before the attach
    // makes a new one.
    fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
    fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
}

/** The texts that the activity's window shows. */
fun texts(activity: Activity): List<String> {
    val found = ArrayList<String>()
    fun walk(view: View) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) found.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return found
}
