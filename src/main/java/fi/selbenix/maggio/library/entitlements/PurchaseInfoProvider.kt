package fi.selbenix.maggio.library.entitlements

/** Purchase information for the configured in-app products. */
interface PurchaseInfoProvider
