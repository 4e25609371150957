/*
 * Holds one process-wide AdViewProviderRegistry that banner code registers providers with and
 * creates ad views from.
 */
package fi.selbenix.maggio.library.ads

object AdViewProviderRegistryHolder {
    val adViewProviderRegistry = AdViewProviderRegistry()
}
