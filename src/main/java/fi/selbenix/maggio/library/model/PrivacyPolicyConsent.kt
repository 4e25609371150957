package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.io.model.PrivacyPolicyConfiguration
import java.util.concurrent.CopyOnWriteArraySet

/** The app's privacy consent, or null when the config asks for none (no policy page, no consent tool). */
@Suppress("UNUSED_PARAMETER")
fun createPrivacyPolicyConsent(
    privacyPolicyConfiguration: PrivacyPolicyConfiguration?,
    externalCmpConfig: JsonObject?,
    context: Context,
    preferences: SharedPreferences,
): PrivacyPolicyConsentInterface? =
    if (privacyPolicyConfiguration == null && externalCmpConfig == null) null else PrivacyPolicyConsent(preferences)

/** The user's consent, kept in preferences; the privacy policy page sets it with [setConsent]. */
class PrivacyPolicyConsent(private val preferences: SharedPreferences) : PrivacyPolicyConsentInterface {
    // Empty until the user has answered.
    override val acceptedKeys: List<String> get() = preferences.getString(KEY_ACCEPTED, "")!!.split(',').filter { it.isNotEmpty() }
    override val iabString: String get() = preferences.getString(KEY_IAB, "")!!
    override val usString: String get() = preferences.getString(KEY_US, "")!!
    // True after any setConsent, even one that accepted no keys, since the key is then stored as
    // an empty string.
    val isAnswered: Boolean get() = preferences.contains(KEY_ACCEPTED)

    // A set keeps one copy of a listener added twice. Listeners stay for the life of the process.
    override fun addListener(listener: PrivacyPolicyConsentListener) {
        listeners.add(listener)
    }

    // apply() writes to disk later, but the in-memory preferences hold the new values at once, so
    // listeners read them back.
    fun setConsent(acceptedKeys: List<String>, iabString: String = "", usString: String = "") {
        preferences.edit().putString(KEY_ACCEPTED, acceptedKeys.joinToString(",")).putString(KEY_IAB, iabString).putString(KEY_US, usString).apply()
        // Each listener gets the raw values first, then this consent object.
        listeners.forEach {
            it.onPrivacyPolicyChanged(iabString, usString, acceptedKeys)
            it.onPrivacyPolicyConsentChanged(this)
        }
    }

    private companion object {
        // Shared: each config update makes a new consent object, and listeners added to an
        // earlier one must still hear the answer.
        val listeners = CopyOnWriteArraySet<PrivacyPolicyConsentListener>()
        const val KEY_ACCEPTED = "PrivacyPolicyConsent.acceptedKeys"
        const val KEY_IAB = "PrivacyPolicyConsent.iabString"
        const val KEY_US = "PrivacyPolicyConsent.usString"
    }
}
