/*
 * Holds one app-wide debug info provider, and @Volatile makes writes visible across threads.
 */
package fi.selbenix.maggio.library.model

object AppDebugInfoProviderHolder {
    @Volatile
    var appDebugInfoProvider: AppDebugInfoProvider? = null
}
