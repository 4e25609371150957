package fi.selbenix.maggio.library.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch

/** Spins [indicator] while remote data updates; it is only an indicator, so pulling is off. */
class RemoteDataUpdatingIndicatorController(indicator: SwipeRefreshLayout, activity: AppCompatActivity) {
    init {
        // Disabled, so a pull cannot start a refresh. Setting isRefreshing still shows the
        // spinner.
        indicator.isEnabled = false
        // A StateFlow gives its current value at once. Collection ends when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.updating.collect { indicator.isRefreshing = it }
        }
    }
}
