// Replacement of the outside library fi.selbenix.common: choosing an action by connectivity.
package fi.selbenix.common.ui

import android.content.Context
import fi.selbenix.common.networking.NetworkStateProvider

/** Runs [onPositive] when a connection is available, else (or without a context) [onNegative]. */
fun runIfInternet(context: Context?, onPositive: () -> Unit, onNegative: () -> Unit) {
    if (context != null && NetworkStateProvider(context).isInternetConnectionAvailable) onPositive() else onNegative()
}
