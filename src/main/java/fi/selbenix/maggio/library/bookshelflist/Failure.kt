package fi.selbenix.maggio.library.bookshelflist

/** Why an [operation] of the list API failed. */
sealed class Failure(val operation: Operation, cause: Throwable? = null) : Exception(cause) {
    /** The request itself failed (no connection, timeout...). */
    class NetworkError(operation: Operation, val error: Throwable) : Failure(operation, error) {
        override val message: String get() = "$operation: network error: ${error.message}"
    }

    /** The server answered with a status the operation does not accept. */
    class BadStatus(operation: Operation, val statusCode: Int) : Failure(operation) {
        override val message: String get() = "$operation: HTTP status $statusCode"
    }

    /** The response could not be read. */
    class BadData(operation: Operation, val error: Throwable) : Failure(operation, error) {
        override val message: String get() = "$operation: bad data: ${error.message}"
    }

    /** No signed-in user (no token with a subject) to make the request for. */
    class AuthenticationRequired(operation: Operation) : Failure(operation) {
        override val message: String get() = "$operation: authentication required"
    }

    /** Too many operations are already pending. */
    class TooManyOperations(operation: Operation) : Failure(operation) {
        override val message: String get() = "$operation: too many pending operations"
    }

    class Unknown(operation: Operation, val error: Throwable) : Failure(operation, error) {
        override val message: String get() = "$operation: ${error.message}"
    }
}

/** Thrown while building a request when there is no usable token. */
class AuthenticationNotFoundException : Exception("No authentication for the list API")
