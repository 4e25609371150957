package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import kotlinx.coroutines.launch

/**
 * Handles a login link `…/login?token=<user token>` or, with OAuth2, `…/login?code=<code>`:
 * the login is carried out and [completion] gets whether it succeeded.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val completion: (Boolean) -> Unit,
) {
    /** True when the intent is a login link; [completion] follows once the login is done. */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        // Any path whose last segment is login qualifies.
        if (uri.lastPathSegment != "login") {
            return false
        }
        val code = uri.getQueryParameter("code")
        val oauth2LoginManager = Provider.oauth2LoginManager.get()
        // A code is used only when OAuth2 is configured. Otherwise the token parameter is tried.
        if (code != null && oauth2LoginManager != null) {
            Scopes.main.launch { completion(oauth2LoginManager.logIn(code)) }
            return true
        }
        // A link with neither usable parameter is not handled.
        val token = uri.getQueryParameter("token") ?: return false
        // The token is kept even if the entitlements refresh that follows fails.
        userProfile.authorizationToken = token
        val entitlementsProvider = Provider.entitlementsProvider.get()
        // When no refresh starts, success means a jwt is already held.
        if (entitlementsProvider == null || !entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            // Posted, so the caller learns that a login is handled before it completes.
            Handler(Looper.getMainLooper()).post { completion(entitlementsProvider?.jwt != null) }
            return true
        }
        // Only the first update after the refresh answers the login.
        entitlementsProvider.entitlementsUpdate
            .take(1)
            .subscribeBy(onNext = { completion(it is EntitlementsUpdate.Success && entitlementsProvider.jwt != null) })
        return true
    }
}
