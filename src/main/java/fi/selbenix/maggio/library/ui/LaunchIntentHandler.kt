package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The intent that opens the library, carrying the launch intent's data and extras (a notification
 * or a link), which LibraryActivity hands to IntentChecker. The config and the external-login flag
 * don't change it.
 */
fun intentWithExtras(
    context: Context,
    launchIntent: Intent,
    @Suppress("UNUSED_PARAMETER") appConfig: AppConfig?,
    @Suppress("UNUSED_PARAMETER") fromExternalLogin: Boolean,
): Intent = Intent(context, LibraryActivity::class.java).apply {
    // A launch intent with no data gives none.
    data = launchIntent.data
    // Extras are copied only when there are some. The action and flags are not carried over.
    launchIntent.extras?.let { putExtras(it) }
}
