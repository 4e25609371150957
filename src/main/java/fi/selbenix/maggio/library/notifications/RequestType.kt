/*
 * Distinguishes registering a push token from deregistering it.
 */
package fi.selbenix.maggio.library.notifications

enum class RequestType {
    REGISTER,
    DEREGISTER,
}
