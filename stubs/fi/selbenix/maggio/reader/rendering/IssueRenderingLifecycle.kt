// Stand-in for the issue renderer (not served here): it has no native libraries, so there is nothing to load.
package fi.selbenix.maggio.reader.rendering

object IssueRenderingLifecycle {
    fun loadNativeLibraries() {
    }
}
