package fi.selbenix.common

/** A value that may be absent, for streams (RxJava) that cannot carry null. */
data class Optional<T>(val value: T?) {
    companion object {
        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
