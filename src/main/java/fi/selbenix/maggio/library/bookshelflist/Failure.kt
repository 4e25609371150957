/*
 * How ListAPIService classifies failures: 401/403 needs login, IOException is network, a full
 * queue is too many, anything else is server.
 */
package fi.selbenix.maggio.library.bookshelflist

/** Why [operation] failed. */
sealed class Failure(val operation: Operation) {
    class AuthenticationRequired(operation: Operation) : Failure(operation)
    class TooManyOperations(operation: Operation) : Failure(operation)
    class NetworkError(operation: Operation) : Failure(operation)
    class ServerError(operation: Operation) : Failure(operation)
}
