/*
 * Gives each way an edition download can fail its own singleton exception with a fixed message, so
 * callers can branch over the sealed cases with a `when`.
 */
package fi.selbenix.editions

/** Why an edition package could not be downloaded. */
sealed class DownloadInfoException(message: String) : Exception(message) {
    object Network : DownloadInfoException("Network error")
    object Unknown : DownloadInfoException("Unknown error")
    object NoToken : DownloadInfoException("Not signed in")
    object NoEntitlements : DownloadInfoException("No entitlements")
    object EntitlementsExpired : DownloadInfoException("Entitlements expired")
    object InvalidEntitlements : DownloadInfoException("Invalid entitlements")
}
