package fi.selbenix.maggio.library

/** Settings of the URL download queues that only the app itself may change. */
object UrlDownloadQueueSettingsPrivateApi {
    /**
     * A change is seen by other threads on their next read.
     */
    @Volatile
    private var pinningDisabled = false

    val isCertificatePinningDisabled: Boolean get() = pinningDisabled

    fun setCertificatePinningDisabled(disabled: Boolean) {
        pinningDisabled = disabled
    }
}
