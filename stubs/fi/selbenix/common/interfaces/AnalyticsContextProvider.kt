// Replacement of the outside library fi.selbenix.common: source of the analytics context handed to scripts and web pages.
package fi.selbenix.common.interfaces

interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any?>
}
