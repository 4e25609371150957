package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewContainer

/** Keeps a front section's banner once made, so showing the page again reuses it. */
class FrontSectionBannerAdStorage {
    /**
     * Null until a banner is made, and again after invalidate.
     */
    var banner: AdViewContainer? = null
}
