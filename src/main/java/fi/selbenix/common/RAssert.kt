package fi.selbenix.common

/** Assertions that throw only when [hardAssertionsEnabled]; otherwise a failure is logged. */
object RAssert {
    @JvmStatic
    var hardAssertionsEnabled: Boolean = false

    @JvmStatic
    fun assert(condition: Boolean) {
        if (condition) return
        if (hardAssertionsEnabled) throw AssertionError("Assertion failure!")
        Log.error(AssertionError("Assertion failure!"))
    }
}
