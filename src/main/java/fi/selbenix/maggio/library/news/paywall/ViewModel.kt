package fi.selbenix.maggio.library.news.paywall

/**
 * What an article page shows of the paywall: asset pack HTML file names, null when not shown.
 */
data class ViewModel(
    val meterOverlayFile: String? = null,
    val paywallOverlayFile: String? = null,
    val paywallFile: String? = null,
)
