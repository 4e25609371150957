package fi.selbenix.maggio.library.ui

/** Tells the tab pages which page position is shown. */
class FrontSectionChangeNotifier {

    interface FrontSectionChangeNotifierListener {
        fun getPosition(): Int
        fun onPageSelected(page: Int)
    }

    private val listeners = mutableListOf<FrontSectionChangeNotifierListener>()

    /** The position of the page shown; -1 before any. */
    var currentPage: Int = -1
        private set

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // A listener is added once; adding it again does nothing.
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        listeners.remove(listener)
    }

    fun pageSelected(page: Int) {
        // Set before notifying, so listeners that read currentPage see the new page.
        currentPage = page
        // Iterates a copy, so a listener may add or remove listeners during the callback.
        listeners.toList().forEach { it.onPageSelected(page) }
    }
}

object FrontSectionChangeNotifierHolder {
    val frontSectionChangeNotifier = FrontSectionChangeNotifier()
}
