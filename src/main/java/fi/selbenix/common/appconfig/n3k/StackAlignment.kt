package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.JsonAdapter
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert

/**
 * How items of a stack line up across it. In the app config it is written as an object whose key
 * names the value (t, m, b, fb, lb); see [StackAlignmentDeserializer].
 */
@JsonAdapter(StackAlignmentDeserializer::class)
enum class StackAlignment {
    TOP,
    MIDDLE,
    BOTTOM,
    FIRST_BASELINE,
    LAST_BASELINE;

    companion object {
        /**
         * Reports input that no alignment matches: throws when hard assertions are enabled,
         * otherwise logs the message and gives no alignment (null), so the value reads as absent.
         */
        fun assertUnreachable(message: String): StackAlignment? {
            val error = AssertionError(message)
            if (RAssert.hardAssertionsEnabled) throw error
            Log.error(error)
            return null
        }
    }
}
