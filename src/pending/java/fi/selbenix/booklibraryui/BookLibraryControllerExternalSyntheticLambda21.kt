/*
 * Stateless function that casts its argument to BookLibrary and returns whatever the
 * BookLibraryController handler returns.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

public class `BookLibraryController$$ExternalSyntheticLambda21` : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$wLa1ROpb2ieC2waPsDvRZ_9yX7Y`(p0
        as BookLibrary)
}
