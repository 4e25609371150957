/*
 * Maps edition download failures to asset pack pages. fromException turns a DownloadInfoException
 * into an ErrorId, and that id is the key looked up in mapping. The keys in the JSON are the enum
 * constant names.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.editions.DownloadInfoException

/** The asset pack page shown when an edition download fails with an error, e.g. {"mapping": {"NO_ENTITLEMENTS": "paywall.html"}}. */
class EditionsErrorAssetMapping(val mapping: Map<ErrorId, String>?) {
    enum class ErrorId {
        NETWORK, UNKNOWN, NO_TOKEN, NO_ENTITLEMENTS, ENTITLEMENTS_EXPIRED, INVALID_ENTITLEMENTS;

        companion object {
            /**
             * Each branch compares against a single exception object. Any other exception,
             * including one not listed here, maps to UNKNOWN, so a mapping entry for UNKNOWN
             * covers all of them.
             */
            fun fromException(error: DownloadInfoException): ErrorId = when (error) {
                DownloadInfoException.Network -> NETWORK
                DownloadInfoException.NoToken -> NO_TOKEN
                DownloadInfoException.NoEntitlements -> NO_ENTITLEMENTS
                DownloadInfoException.EntitlementsExpired -> ENTITLEMENTS_EXPIRED
                DownloadInfoException.InvalidEntitlements -> INVALID_ENTITLEMENTS
                else -> UNKNOWN
            }
        }
    }
}
