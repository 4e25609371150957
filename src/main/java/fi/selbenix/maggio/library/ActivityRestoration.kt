package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * An activity that Android restores into a process that has not launched yet (state not OK) goes
 * through LaunchActivity instead, which brings the app up first.
 */
@Suppress("UNUSED_PARAMETER")
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    // Any state but OK, including errors, sends the activity through LaunchActivity.
    if (MaggioStandalone.state == AppState.OK) return
    // NEW_TASK with CLEAR_TASK drops the restored back stack, so only LaunchActivity remains.
    activity.startActivity(
        Intent(activity, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    )
    // The restored activity does not go on without the app being set up.
    activity.finish()
}
