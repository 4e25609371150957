/*
 * Splash screen that decides when to hand off to the library screen. onCreate builds the splash
 * layout. It finishes a launcher re-entry into an existing task, and blocks start-up behind a
 * dialog when a debug token was received or the SD card is missing. Otherwise it subscribes to app
 * state changes. startLibraryActivity launches the next activity at most once, and only when the
 * shared state is OK, no external login is pending and no block flag is set. It is retried from
 * onResume, from the OK state callback and after an external login completes.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

import kotlin.Unit;

@SuppressLint({"CustomSplashScreen"})
public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener, AppLaunchLogListener {
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN;
    private TextView mConnectionErrorLabel;
    ExternalUrlLoginHandler mExternalUrlLoginHandler;
    private final LocaleContext mLocaleContext;
    private ProgressBar mLaunchProgressBar;
    // Set before the activity is started, so later calls from onResume or state callbacks return
    // early. This flag makes the hand-off happen at most once.
    private boolean mLibraryActivityStarted;
    private final MaggioStandalone mMaggioStandalone;
    // Set when onCreate shows a blocking dialog and never cleared here, so this instance never
    // launches the library screen.
    private boolean mShouldNotStartApp;
    UserProfile mUserProfile;
    // True while an external-URL login from the launch intent is in progress. It is cleared only
    // by onExternalLoginCompleted.
    private boolean mWaitForLogin;

    public LaunchActivity() {
        this.DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;
        this.mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        this.mMaggioStandalone = MaggioStandalone.INSTANCE;
        this.mLibraryActivityStarted = false;
        this.mShouldNotStartApp = false;
        this.mUserProfile = Provider.INSTANCE.getUserProfile();
        this.mWaitForLogin = false;
    }

    private void startLibraryActivity() {
        startLibraryActivity(Boolean.FALSE);
    }

    // fromExternalLogin is passed, with the launch intent and app config, to the builder that
    // produces the next activity's intent.
    private void startLibraryActivity(Boolean fromExternalLogin) {
        // Each guard blocks the hand-off: a login is pending, the library was already started, a
        // dialog blocked start-up, the app state is not yet OK, or this is ProcessPhoenix's
        // restart process. A call made before the state is OK does nothing, and the OK callback
        // retries.
        if (this.mWaitForLogin ||
                this.mLibraryActivityStarted ||
                this.mShouldNotStartApp ||
                this.mMaggioStandalone.getState() != AppState.OK ||
                ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        // Marking the start and unsubscribing first means any later OK notification or onResume
        // call finds the guard closed.
        this.mLibraryActivityStarted = true;
        this.mMaggioStandalone.removeAppStateListener(this);
        onLogChanged("Starting Library Activity");
        startActivity(LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), this.mUserProfile.getAppConfig(), fromExternalLogin.booleanValue()));
        finish();
    }

    private void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    private static void restartAppFromJwtAlert(Activity activity, DialogInterface dialogInterface, int which) {
        AppUtils.INSTANCE.restartApp(activity);
    }

    private static void restartAppFromJwtCancel(Activity activity, DialogInterface dialogInterface) {
        AppUtils.INSTANCE.restartApp(activity);
    }

    // Called by the login handler whatever the outcome. loggedIn is ignored and the start is
    // retried with fromExternalLogin true. Returns null in place of Unit for the Kotlin callback.
    private Unit onExternalLoginCompleted(Boolean loggedIn) {
        this.mWaitForLogin = false;
        startLibraryActivity(Boolean.TRUE);
        Log.info("start from external login");
        return null;
    }

    // Runs on the OK state and checks the launch intent for an external login again. A login
    // intent defers the start until the handler calls back.
    public void onAppReadyToLaunch() {
        boolean checkLoginIntent = this.mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        this.mWaitForLogin = checkLoginIntent;
        if (!checkLoginIntent) {
            startLibraryActivity();
        }
    }

    // True when the launcher re-enters a task that already has this app running.
    private boolean shouldPreventLibraryActivityStart() {
        // A task root is a normal fresh launch and is never blocked.
        if (isTaskRoot()) {
            return false;
        }
        Intent intent = getIntent();
        // Only a MAIN/LAUNCHER intent into a task that already has activities below this one
        // counts. Such a launch finishes at once instead of starting another library screen.
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    // Shows the failure code in the error label. A null error falls back to the UNKNOWN launch
    // error code.
    public void onAppInitializationFailed(String error) {
        String code;
        Assertions.assertTrue(this.mConnectionErrorLabel != null);
        if (error != null) {
            code = error;
        } else {
            code = LaunchError.UNKNOWN.getCode();
        }
        this.mConnectionErrorLabel.setText(this.mLocaleContext.getString(R.string.ui_error_loading_app_data, code));
    }

    // Both the button and cancelling the dialog restart the app.
    private static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message));
        DialogInterface.OnClickListener positiveListener = (dialogInterface, which) -> restartAppFromJwtAlert(activity, dialogInterface, which);
        builder.setPositiveButton(localeContext.getString(R.string.ui_jwt_received_alert_button), positiveListener);
        DialogInterface.OnCancelListener cancelListener = dialogInterface -> restartAppFromJwtCancel(activity, dialogInterface);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Both confirming and cancelling switch storage to internal.
    private static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title));
        builder.setMessage(localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message));
        DialogInterface.OnClickListener positiveListener = (dialogInterface, which) -> setStorageLocationToInternal(userProfile, activity);
        builder.setPositiveButton(localeContext.getString(R.string.ui_neutral_button_title), positiveListener);
        DialogInterface.OnCancelListener cancelListener = dialogInterface -> setStorageLocationToInternal(userProfile, activity);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    @Override
    @SuppressLint("DiscouragedApi")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // In ProcessPhoenix's restart process nothing is set up, and startLibraryActivity refuses
        // to run there as well.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        // The splash logo and background colour are looked up by name at runtime. A build that
        // ships a drawable called m_splash_screen_logo gets the custom layout. getIdentifier
        // returns 0 when no such resource exists, which selects the default layout.
        int logoId = getResources()
                .getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
        if (logoId != 0) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView logoView = findViewById(R.id.m_splash_logo_image_view);
            View backgroundView = findViewById(R.id.m_splash_background_view);
            int backgroundColorId = getResources()
                    .getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (backgroundColorId != 0) {
                backgroundView.setBackgroundColor(ContextCompat.getColor(this, backgroundColorId));
            }
            logoView.setImageDrawable(ContextCompat.getDrawable(this, logoId));
        } else {
            setContentView(R.layout.m_activity_launch);
        }
        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }
        this.mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        this.mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);
        hideActionBar();
        this.mExternalUrlLoginHandler =
                new ExternalUrlLoginHandler(
                        this.mUserProfile,
                        (loggedIn) ->
                                LaunchActivity.this.onExternalLoginCompleted(loggedIn));
        // The debug-token check wins over the SD-card check. Neither branch adds a state listener,
        // so the activity waits on its dialog.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            this.mShouldNotStartApp = true;
            showJwtReceivedAlert(this, this.mLocaleContext);
            return;
        } else if (this.mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            this.mShouldNotStartApp = true;
            showStorageLocationChangeAlert(this.mUserProfile, this, this.mLocaleContext);
            return;
        } else {
            // The listener is added before the first start attempt. If the state is not yet OK,
            // the later OK notification retries. If it is already OK, the start below succeeds and
            // removes the listener again.
            this.mMaggioStandalone.addAppStateListener(this);
            boolean checkLoginIntent =
                    this.mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            this.mWaitForLogin = checkLoginIntent;
            if (!checkLoginIntent) {
                startLibraryActivity();
            }
        }
    }

    @Override
    public void onDestroy() {
        this.mMaggioStandalone.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Retries the hand-off whenever the activity returns to the foreground. The guards in
        // startLibraryActivity make repeated calls do nothing.
        super.onResume();
        if (isFinishing()) {
            return;
        }
        startLibraryActivity();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onAppStateChanged(AppState appState, String message) {
        // Only OK and RECOVERABLE_ERROR act. The other states are only logged as warnings.
        switch (appState) {
            case OK:
                onAppReadyToLaunch();
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed(message);
                break;
            case UNINITIALIZED:
            case SD_CARD_MISSING:
            case WAITING:
                Log.warn("Unexpected state: " + appState);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(String message) {
    }

    @Override
    public void onStepCompleted(int step) {
        Assertions.assertTrue(this.mLaunchProgressBar != null);
        // The update is posted to the UI thread, and the bar only moves forward. For example,
        // after step 5 a late step 3 is ignored.
        runOnUiThread(() -> {
            if (this.mLaunchProgressBar.getProgress() < step) {
                this.mLaunchProgressBar.setProgress(step, true);
            }
        });
    }

    private void appendLogMessage(String message) {
        this.mConnectionErrorLabel.setText(this.mConnectionErrorLabel.getText() + "\n" + message);
    }
}
