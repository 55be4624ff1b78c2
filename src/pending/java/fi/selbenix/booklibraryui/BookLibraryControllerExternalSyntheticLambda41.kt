/*
 * Stateless function that takes a BookLibrary, casting its untyped argument, and returns the
 * BookLibraryController handler's result.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.BookLibrary

public class `BookLibraryController$$ExternalSyntheticLambda41` : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$kPlbkN47GKt7L8CaScSlSwVsrbw`(p0
        as BookLibrary)
}
