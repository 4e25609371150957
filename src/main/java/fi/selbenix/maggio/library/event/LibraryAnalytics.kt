/*
 * Decorates each event with the session id, screen id, signed-in flag and every external
 * attribute, then hands it to the configured loggers plus all activity-bound loggers. Until
 * configure supplies a session id coordinator, write drops events with a debug log, so configure
 * has to run before session events can be recorded. Start and resume change the session id before
 * writing their event, while end writes first, so each session event carries the id of the session
 * it belongs to.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.rxjava.Single
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Adds the session, screen, sign-in and external attributes to events and hands them to the loggers. */
object LibraryAnalytics {
    @Volatile
    private var loggers: List<LibraryEventLogger> = emptyList()
    /**
     * Keyed by activity id so each activity's loggers can be removed on their own; write sends
     * each event to the loggers of every registered activity.
     */
    private val activityLoggers = ConcurrentHashMap<UUID, List<LibraryEventLogger>>()
    private val externalAttributes = ConcurrentHashMap<String, Any>()
    private var sessionIds: AnalyticsSessionIdCoordinator? = null
    private var screenIds: ScreenIdCoordinator? = null
    private var signedIn = false

    val isEventLoggingConfigured: Boolean get() = sessionIds != null

    fun configure(loggers: List<LibraryEventLogger>, sessionIds: AnalyticsSessionIdCoordinator, screenIds: ScreenIdCoordinator) {
        this.loggers = loggers
        this.screenIds = screenIds
        this.sessionIds = sessionIds
    }

    fun startSession() {
        sessionIds?.startSession()
        write(Event.create("Session Start"))
    }

    fun resumeSession() {
        sessionIds?.resumeSession()
        write(Event.create("Session Resume"))
    }

    fun endSession() {
        write(Event.create("Session End"))
        sessionIds?.endSession()
    }

    fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
    }

    /** A null value removes the attribute. */
    fun addExternalAttributes(attributes: Map<String, Any?>) {
        // ConcurrentHashMap rejects null values, so a null removes the key instead of being
        // stored.
        attributes.forEach { (key, value) -> if (value == null) externalAttributes.remove(key) else externalAttributes[key] = value }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        activityLoggers[activityId] = loggers
    }

    fun removeActivityLoggers(activityId: UUID) {
        activityLoggers.remove(activityId)
    }

    fun write(event: Single<Event>) {
        // If the Single fails, nothing is written and only a warning is logged.
        event.subscribe({ write(it) }, { Log.warn("Analytics event not written: $it") })
    }

    fun write(event: Event) {
        val sessionIds = sessionIds ?: return Log.debug("Analytics not configured, ${event.name} dropped")
        // The fold starts from the event with SessionId, ScreenId and SignedIn added, then adds
        // each external attribute onto that result in turn.
        val decorated = externalAttributes.entries.fold(
            event.withAttribute("SessionId", sessionIds.sessionId).withAttribute("ScreenId", screenIds?.screenId).withAttribute("SignedIn", signedIn),
        ) { it, (key, value) -> it.withAttribute(key, value) }
        (loggers + activityLoggers.values.flatten()).forEach { it.logEvent(decorated) }
    }
}
