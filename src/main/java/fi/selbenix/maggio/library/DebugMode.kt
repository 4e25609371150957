/*
 * Enables debug features only from a signed token. A JWT arriving in an Intent URI is stored in
 * preferences, and each setDebugModeIfNeeded call verifies it against the embedded EC public key,
 * matches it to this app's package name and reads it into DebugModeSettings. If the token enables
 * debug mode and is unexpired, alpha-build settings are switched on and certificate pinning is
 * disabled, otherwise both are switched off. A stored token takes effect only at the next
 * setDebugModeIfNeeded call.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * Suppresses the lint warning for using commit() when the token is saved.
 */
@SuppressLint("ApplySharedPref")
object DebugMode {

    private const val DEBUG_MODE_SETTINGS_PREFS_KEY = "DebugMode.jwt"
    /**
     * Base64 text of an X.509-encoded EC public key, decoded by ecPubKeyFromString.
     */
    private const val DEBUG_MODE_BASE_PUBLIC_KEY = (
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\n" +
            "MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="
    )

    /**
     * Runs before any member of the object is used, so the "SC" provider requested in
     * ecPubKeyFromString is registered first.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    public fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val settings = decodeDebugModeSettings(context, preferences.getString(DEBUG_MODE_SETTINGS_PREFS_KEY, null))
        val isEnabledInJWT = settings?.debugModeEnabled ?: false
        val expirationTimestampInJWT = settings?.expirationDate?.time ?: 0
        val currentTimestamp = Date().time
        // A missing or rejected token gives false and an expiration of 0, so both flags are
        // cleared; an expiration of 2000 ms with the current time at 1000 ms sets them.
        AlphaBuildSettings.setAlphaBuild(isEnabledInJWT && (expirationTimestampInJWT > currentTimestamp))
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(isEnabledInJWT && (expirationTimestampInJWT > currentTimestamp))
    }

    @JvmStatic
    public fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        val didUpdateDebugModeSettings = saveDebugModeSettingsFromIntent(intent, preferences)
        return didUpdateDebugModeSettings
    }

    private fun decodeJwt(publicKey: String, encodedToken: String): Jws<Claims>? {
        return try {
            // Any exception from key decoding, signature verification or parsing is logged and
            // turned into null.
            Jwts.parser().verifyWith(ecPubKeyFromString(publicKey)).build().parseSignedClaims(encodedToken)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    internal fun decodeDebugModeSettings(context: Context, jwt: String?): DebugModeSettings? {
        if (jwt == null) {
            return null
        }
        val decodedJwt = decodeJwt(DEBUG_MODE_BASE_PUBLIC_KEY, jwt)
        if (decodedJwt == null) {
            return null
        }

        val jwtSettings = DebugModeSettings.from(decodedJwt)

        // A null jwtSettings compares null with the package name, which is false, so null is
        // returned.
        return if (jwtSettings?.applicationId == context.packageName) jwtSettings else null
    }

    private fun ecPubKeyFromString(encodedKey: String): ECPublicKey {
        val keyFactory = KeyFactory.getInstance("ECDSA", "SC")
        val encodedPublicKey = Base64.decode(encodedKey, Base64.DEFAULT)
        val x509Key = X509EncodedKeySpec(encodedPublicKey)
        return keyFactory.generatePublic(x509Key) as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        val uri = intent.data ?: return false
        val host = uri.host ?: return false
        if (host != "set") {
            return false
        }
        val encodedToken = uri.getQueryParameter("token") ?: return false
        // commit writes synchronously, so the token is stored before true is returned.
        preferences.edit().putString(DEBUG_MODE_SETTINGS_PREFS_KEY, encodedToken).commit()
        return true
    }

    data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String,
    ) {
        companion object {
            fun from(jwt: Jws<Claims>): DebugModeSettings? =
                try {
                    val exp = jwt.payload.expiration
                    // A missing or wrongly typed claim makes these casts throw, and the catch
                    // turns that into null.
                    val debugMode = jwt.payload.get("debug_mode") as Boolean
                    val applicationId = jwt.payload.get("application_id") as String
                    DebugModeSettings(exp, debugMode, applicationId)
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
        }
    }
}
