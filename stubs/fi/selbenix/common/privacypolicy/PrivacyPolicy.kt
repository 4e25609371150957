// Replacement of the outside library fi.selbenix.common: privacy policy consent interfaces and the holder of the CMP presentation helper.
package fi.selbenix.common.privacypolicy

import androidx.fragment.app.Fragment

interface PrivacyPolicyConsentInterface {
    val acceptedKeys: List<String>
    val iabString: String
    val usString: String

    fun addListener(listener: PrivacyPolicyConsentListener)
}

/** The consent calls both methods on each change; implementers override the one they need. */
interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyConsentChanged(consentInterface: PrivacyPolicyConsentInterface) = Unit

    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) = Unit
}

interface PrivacyPolicyPresenterInterface {
    /** Shows the privacy policy view when consent is still to be asked; false when nothing was shown. */
    fun presentPrivacyPolicyIfNeeded(): Boolean
}

/** Presents consent (CMP) views in the app's UI. */
interface CmpPresentationHelper {
    fun presentFragment(fragment: Fragment, tag: String)
}

object CmpPresentationHelperHolder {
    var presentationHelper: CmpPresentationHelper? = null
}
