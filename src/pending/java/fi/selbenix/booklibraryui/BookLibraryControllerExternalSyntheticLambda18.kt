/*
 * Turns a selector and a captured value into a one-argument function that forwards to one of two
 * static handlers, casting both values to that handler's types.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.common.Guid

public class `BookLibraryController$$ExternalSyntheticLambda18`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // Selector 0 expects f$0 to be a BookLibraryController and the argument a Boolean; a null
        // argument fails the cast rather than reaching the handler.
        0 -> BookLibraryController.`$r8$lambda$wEcv8PNzYD7Y0FN3qiQnfwKfz_I`(`f$0` as BookLibraryController, p0 as Boolean)
        else -> BookCompletionListener.`$r8$lambda$i4SU_JGFNYjja1AbOckHB3QDeNI`(`f$0` as Guid, p0 as AppContentProvider)
    }
}
