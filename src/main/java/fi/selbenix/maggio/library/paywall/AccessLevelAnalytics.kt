package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Adds the user's access level to analytics after each entitlements update.
 */
class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?,
) {
    /** "entitled", "metered" (behind a paywall) or "free" (no paywall). */
    val accessLevel: String
        get() = when {
            // An entitlement comes first, so an entitled user reads as "entitled" even with a
            // paywall.
            entitlementsProvider.entitlements.isNotEmpty() -> "entitled"
            paywall != null -> "metered"
            else -> "free"
        }

    init {
        // Lives as long as the app.
        entitlementsProvider.entitlementsUpdate.subscribe {
            // accessLevel is read again at each update, so it matches the new entitlements.
            LibraryAnalytics.addExternalAttributes(mapOf("access_level" to accessLevel))
        }
    }
}
