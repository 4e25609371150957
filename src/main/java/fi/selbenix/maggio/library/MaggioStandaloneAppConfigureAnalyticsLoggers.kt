/*
 * Hands the given analytics context provider to the URL analytics decorator holder, as a
 * one-argument function that returns nothing.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

private object MaggioStandaloneAppConfigureAnalyticsLoggers : Function1<AnalyticsContextProvider, Unit> {
  override fun invoke(analyticsContextProvider: AnalyticsContextProvider) {
    UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
  }
}
