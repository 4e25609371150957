package fi.selbenix.maggio.library.entitlements

/** Product ids of the subscriptions a purchase restore found. */
data class InAppPurchaseDescriptions(val subscriptions: List<String>?)
