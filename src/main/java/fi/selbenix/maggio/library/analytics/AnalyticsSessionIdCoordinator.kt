package fi.selbenix.maggio.library.analytics

import java.util.UUID

/** The analytics session id: a new one per session; a session resumed within 30 minutes goes on. */
class AnalyticsSessionIdCoordinator {
    @Volatile
    var sessionId: String? = null
        private set
    private var endedAt = 0L

    fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    fun endSession() {
        endedAt = System.currentTimeMillis()
    }

    fun resumeSession() {
        // A new id is made when none exists or the last end was over 30 minutes (1,800,000 ms)
        // ago.
        if (sessionId == null || System.currentTimeMillis() - endedAt > 30 * 60 * 1000L) startSession()
    }
}
