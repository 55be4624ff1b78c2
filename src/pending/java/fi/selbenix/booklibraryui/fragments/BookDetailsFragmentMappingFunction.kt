package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an Rx mapping function; classId selects the owner that applies it.
class BookDetailsFragmentMappingFunction(
    @JvmField val function: Function1<*, *>,
    @JvmField val classId: Int
) : Function<Any, Any> {
    override fun apply(value: Any): Any {
        // Any nonzero classId, including negatives, goes to BookCompletionListener. The function
        // is applied with no type check here.
        when (classId) {
            0 -> return BookDetailsFragment.applyMapping(function, value)
            else -> return BookCompletionListener.applyMapping(function, value)
        }
    }
}
