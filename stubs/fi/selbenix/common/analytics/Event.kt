// Replacement of the outside library fi.selbenix.common: an analytics event and the interface of its loggers.
package fi.selbenix.common.analytics

data class Event(val name: String, val attributes: Map<String, Any?> = emptyMap()) {
    /** A copy of this event with the attribute added or replaced. */
    fun withAttribute(key: String, value: Any?): Event = copy(attributes = attributes + (key to value))

    companion object {
        fun create(name: String) = Event(name)
    }
}

interface LibraryEventLogger {
    fun logEvent(event: Event)
}
