package fi.selbenix.maggio.library.entitlements

/** The outcome of one entitlements refresh. */
sealed class EntitlementsUpdate {
    object Success : EntitlementsUpdate()
    /**
     * Carries the exception that made the refresh fail.
     */
    class Failure(val error: Exception) : EntitlementsUpdate()
}
