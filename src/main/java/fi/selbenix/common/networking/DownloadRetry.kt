package fi.selbenix.common.networking

import fi.selbenix.common.Mutable
import kotlin.math.min
import kotlin.math.pow

/**
 * Retry policy for one download: exponential back-off between attempts, and a limit on attempts
 * that failed without receiving anything. An attempt that received data counts against a larger
 * limit only, since the connection works and the download gets further.
 */
class DownloadRetry {
    private var failuresWithoutData = 0
    private var failures = 0

    /** For a failure that received no data. Sets [delay] (seconds) and tells whether to retry. */
    fun shouldRetry(delay: Mutable<Float>): Boolean {
        failures++
        failuresWithoutData++
        if (failuresWithoutData > MAX_FAILURES_WITHOUT_DATA || failures > MAX_FAILURES) {
            return false
        }
        delay.value = min(
            FIRST_DELAY_SECONDS * 2f.pow(failuresWithoutData - 1),
            MAX_DELAY_SECONDS,
        )
        return true
    }

    /** For a failure after [bytesReceived] bytes arrived. Sets [delay] (seconds) and tells whether to retry. */
    fun shouldRetry(bytesReceived: Long, delay: Mutable<Float>): Boolean {
        if (bytesReceived <= 0) {
            return shouldRetry(delay)
        }
        failures++
        failuresWithoutData = 0
        if (failures > MAX_FAILURES) {
            return false
        }
        delay.value = FIRST_DELAY_SECONDS
        return true
    }

    companion object {
        private const val MAX_FAILURES_WITHOUT_DATA = 5
        private const val MAX_FAILURES = 20
        private const val FIRST_DELAY_SECONDS = 1f
        private const val MAX_DELAY_SECONDS = 30f

        /**
         * Statuses worth another attempt: no response at all (0), a request time-out, too many
         * requests, and the server errors that are usually passing.
         */
        @JvmStatic
        fun isRetryableFailureHTTPStatus(statusCode: Int): Boolean =
            when (statusCode) {
                0, 408, 429, 500, 502, 503, 504 -> true
                else -> false
            }
    }
}
