/*
 * Counts app launches in preferences and shows a one-time dialog that can open the app's store
 * page. Tracker.onAppLaunch must run on each launch for the count to grow.
 * opportunityToDisplayPrompt compares that count with the config and checks the shown flag.
 */
package fi.selbenix.maggio.library.reviews

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder

/** Asks the user once, after enough launches, to review the app in the store. */
class ReviewPromptManager(private val config: ReviewPromptConfig, private val preferences: SharedPreferences) {
    val tracker = Tracker()

    inner class Tracker {
        // Reads the stored count, 0 if absent, and writes it back plus one.
        fun onAppLaunch() = preferences.edit().putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1).apply()
    }

    fun opportunityToDisplayPrompt(activity: Activity) {
        // With launchesBeforePrompt 3, the first two launches return here, and the first
        // opportunity after the third launch shows the dialog.
        if (preferences.getBoolean(KEY_SHOWN, false) || preferences.getInt(KEY_LAUNCHES, 0) < config.launchesBeforePrompt) return
        // Marked before the dialog shows, so choosing later or dismissing it still keeps the
        // prompt from coming back.
        preferences.edit().putBoolean(KEY_SHOWN, true).apply()
        val strings = LocaleContextHolder.localeContext
        AlertDialog.Builder(activity)
            .setMessage(strings.getString(R.string.ui_review_prompt_message))
            .setPositiveButton(strings.getString(R.string.ui_review_prompt_review_button)) { _, _ ->
                // The store app opens its own links.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
            }
            .setNegativeButton(strings.getString(R.string.ui_review_prompt_later_button), null)
            .show()
    }

    companion object {
        private const val KEY_LAUNCHES = "ReviewPromptManager.launches"
        private const val KEY_SHOWN = "ReviewPromptManager.shown"

        var configuredInstance: ReviewPromptManager? = null
    }
}
