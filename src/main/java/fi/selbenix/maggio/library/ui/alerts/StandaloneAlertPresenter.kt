/*
 * Shows the app config's alert in a dialog at most once per alert identifier. A shared-preferences
 * flag keyed by the identifier is set when the dialog is dismissed. Later calls skip the alert
 * while a dialog is still showing, or once that flag is set.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder

/** Shows the app config's alert, once per alert identifier. */
class StandaloneAlertPresenter(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        val alert = userProfile.appConfig?.alert ?: return
        val preferences = activity.getSharedPreferences("app_config_alerts", Context.MODE_PRIVATE)
        // The flag is written only on dismissal, so an alert that was shown but never dismissed
        // can appear again.
        if (dialog?.isShowing == true || preferences.getBoolean(alert.identifier, false)) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(alert.title)
            .setMessage(alert.message)
            .setPositiveButton(LocaleContextHolder.localeContext.getString(R.string.ui_neutral_button_title), null)
            .setOnDismissListener { preferences.edit().putBoolean(alert.identifier, true).apply() }
            .show()
    }
}
