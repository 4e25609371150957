// Replacement of the outside library fi.selbenix.common: connectivity state from ConnectivityManager.
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager

class NetworkStateProvider(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    val isInternetConnectionAvailable: Boolean
        get() = connectivityManager?.activeNetworkInfo?.isConnected == true
}
