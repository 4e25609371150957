package fi.selbenix.maggio.library

/**
 * The class lookup runs once, on first use of Dependencies.
 */
object Dependencies {
    // The Google ads helpers need the Google Mobile Ads SDK on the class path.
    val hasGoogleAds: Boolean = runCatching { Class.forName("com.google.android.gms.ads.MobileAds") }.isSuccess
}
