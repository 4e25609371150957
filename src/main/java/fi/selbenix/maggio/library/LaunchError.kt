package fi.selbenix.maggio.library

/** Codes shown with the launch error message. */
enum class LaunchError(val code: String) {
    /**
     * Used when a failure has no more specific code.
     */
    UNKNOWN("L100"),
    APP_CONFIG("L101"),
    APP_CONFIG_404("L102"),
    ASSET_PACK("L103"),
}
