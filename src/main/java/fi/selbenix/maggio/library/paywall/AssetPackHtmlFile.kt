package fi.selbenix.maggio.library.paywall

/**
 * An HTML page of the asset pack.
 */
sealed class AssetPackHtmlFile(val fileName: String) {
    /**
     * These names are paths at the root of the pack's assets folder and of the local server.
     */
    object PaywallScreen : AssetPackHtmlFile("paywall.html")
    object PaywallOverlay : AssetPackHtmlFile("paywall_overlay.html")
    object MeterOverlay : AssetPackHtmlFile("meter_overlay.html")
    object SignInScreen : AssetPackHtmlFile("signin.html")
    object Register : AssetPackHtmlFile("register.html")
    object Welcome : AssetPackHtmlFile("welcome.html")

    /** A page that a feed or a link names. */
    class Named(fileName: String) : AssetPackHtmlFile(fileName)
}
