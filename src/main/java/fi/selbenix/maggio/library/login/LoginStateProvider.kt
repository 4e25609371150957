package fi.selbenix.maggio.library.login

import fi.selbenix.common.Scopes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The user is logged in while a token is held: [initialToken], then each token from
 * [tokenChanges]; listeners hear each change on the main thread.
 */
class LoginStateProvider(
    initialToken: String?,
    tokenChanges: Flow<String?>,
    private val refreshToken: suspend () -> String?,
    private val userName: () -> String?,
) {
    private var token: String? = initialToken
    /**
     * Listeners hear only changes, not the state at the time they are added.
     */
    private val listeners = ArrayList<(Boolean) -> Unit>()

    init {
        tokenChanges
            .onEach { newToken ->
                token = newToken
                listeners.forEach { it(newToken != null) }
            }
            .launchIn(Scopes.main)
    }

    fun isUserLoggedIn(): Boolean = token != null

    fun addLoginStateListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }
}
