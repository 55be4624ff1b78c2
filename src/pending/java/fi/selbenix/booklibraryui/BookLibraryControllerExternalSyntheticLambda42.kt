/*
 * Stateless function that casts its argument to Optional and yields the result of a
 * BookLibraryController handler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

public class `BookLibraryController$$ExternalSyntheticLambda42` : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$NdjoXsLcdU2_el22jX8e7_QvuAs`(p0 as Optional<*>)
}
