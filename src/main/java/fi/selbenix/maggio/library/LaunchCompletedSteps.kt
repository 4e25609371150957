package fi.selbenix.maggio.library

/** Launch progress in percent (the launch progress bar's maximum is 100). */
enum class LaunchCompletedSteps(val value: Int) {
    /**
     * value is what onStepCompleted receives; the steps rise to 100.
     */
    INIT_APP(25),
    DOWNLOAD_ASSET_PACK(50),
    REFRESH_ENTITLEMENTS(75),
    APP_READY_TO_LAUNCH(100),
}
