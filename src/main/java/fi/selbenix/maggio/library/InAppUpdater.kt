/*
 * Shows an update prompt inside an activity's container once AppUpdateManager reports an update.
 * checkForUpdates builds the prompt at most once, and never after onDestroy has been called. The
 * prompt's button picks the update type from the config, starts the update and removes the prompt.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * Asks the app store's in-app update service for a newer version; when there is one, a prompt at
 * the bottom of [container] starts the update of the config's type ("immediate", else flexible).
 */
class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val container: ViewGroup,
    private val localeContext: LocaleContext,
) {
    private val updateManager = AppUpdateManager(activity)
    /**
     * Set by onDestroy, so an answer that arrives after the activity is gone adds no view.
     */
    private var destroyed = false
    /**
     * Stays set after the button removes the view, so later checks do not show the prompt again.
     */
    private var prompt: LinearLayout? = null

    fun checkForUpdates() {
        updateManager.checkForUpdate { available ->
            if (available && !destroyed && prompt == null) showPrompt()
        }
    }

    private fun showPrompt() {
        val prompt = LinearLayout(activity).apply { setBackgroundColor(0xFFEEEEEE.toInt()) }
        // A weight of 1 with zero width lets the message take whatever room the button leaves.
        prompt.addView(TextView(activity).apply { text = localeContext.getString(R.string.ui_in_app_update_message) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { gravity = Gravity.CENTER_VERTICAL })
        prompt.addView(Button(activity).apply {
            text = localeContext.getString(R.string.ui_in_app_update_button)
            setOnClickListener {
                // Any other value, including null, gives a flexible update.
                val type = if (config.updateType == "immediate") AppUpdateManager.IMMEDIATE else AppUpdateManager.FLEXIBLE
                updateManager.startUpdate(activity, type)
                container.removeView(prompt)
            }
        })
        container.addView(prompt, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        this.prompt = prompt
    }

    fun onDestroy() {
        destroyed = true
    }
}
