// Replacement of the outside library fi.selbenix.common: whether alpha (debug) features are on for this process.
package fi.selbenix.common

object AlphaBuildSettings {
    @Volatile private var alphaBuild = false

    val isAlphaBuild: Boolean get() = alphaBuild

    fun setAlphaBuild(enabled: Boolean) {
        alphaBuild = enabled
    }
}
