/*
 * The launch states that MaggioStandalone moves through and reports to its listeners.
 */
package fi.selbenix.maggio.library

enum class AppState { UNINITIALIZED, WAITING, OK, RECOVERABLE_ERROR, SD_CARD_MISSING }
