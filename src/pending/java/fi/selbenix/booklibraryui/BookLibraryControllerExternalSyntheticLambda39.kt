/*
 * A three-argument function that closes over a Context, a ReadingListController and a
 * LastAccessedStore, and on each call passes them, followed by its own three arguments, to one
 * BookLibraryController handler.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Optional

public class `BookLibraryController$$ExternalSyntheticLambda39`(
    @JvmField val `f$0`: Context,
    @JvmField val `f$1`: ReadingListController,
    @JvmField val `f$2`: LastAccessedStore,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Argument order matters: p0 must be an Optional, p1 an AppContentProvider and p2 a
     * BookPositions, or the casts throw before the handler runs.
     */
    public override operator fun invoke(p0: Any?, p1: Any?, p2: Any?): Any?
        = BookLibraryController.`$r8$lambda$dX8ioPssu8s8jE_Sq7XRv_gIbQ4`(`f$0`, `f$1`, `f$2`, p0 as
            Optional<*>, p1 as AppContentProvider, p2 as BookPositions)
}
