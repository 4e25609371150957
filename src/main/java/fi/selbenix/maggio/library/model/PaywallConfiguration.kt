/*
 * These are paywall settings from the app config: optional in-app subscription products by
 * identifier and an optional news meter config.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

class PaywallConfiguration(val iapProducts: IapProducts?, val newsPaywallMeterConfig: NewsPaywallMeterConfig?)

class IapProducts(val subscriptionProducts: List<IapProduct>?)

class IapProduct(val identifier: String)
