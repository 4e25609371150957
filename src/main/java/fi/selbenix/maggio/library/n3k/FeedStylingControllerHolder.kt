/*
 * Stores the driver factory the app registers, which stays null until setFactory is called.
 */
package fi.selbenix.maggio.library.n3k

internal object FeedStylingControllerHolder {
    var driverFactory: (() -> DriverFactory)? = null
        private set

    fun setFactory(factory: () -> DriverFactory) {
        driverFactory = factory
    }
}
