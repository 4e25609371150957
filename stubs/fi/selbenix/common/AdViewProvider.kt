// Replacement of the outside library fi.selbenix.common: the interfaces of ad view providers and the views they make.
package fi.selbenix.common

import android.content.Context
import android.view.View

interface AdViewContainer {
    val view: View

    fun destroy()
}

interface AdViewProvider {
    /** Null when no ad view can be made from [adData]. */
    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?

    fun setIabConsentString(consentString: String)

    fun setUsPrivacyConsentString(consentString: String)

    fun setContext(context: Context?)
}
