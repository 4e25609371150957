// Replacement of the outside library fi.selbenix.common: holds the analytics context source for URL analytics.
package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider

object UrlAnalyticsDecoratorHolder {
    var analyticsContextProvider: AnalyticsContextProvider? = null
        private set

    fun configureUrlAnalyticsDecorator(provider: AnalyticsContextProvider) {
        analyticsContextProvider = provider
    }
}
