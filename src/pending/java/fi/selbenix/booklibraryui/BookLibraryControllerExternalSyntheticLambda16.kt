/*
 * Binds a captured owner object to a one-argument callback that goes, by the selector, to a
 * handler taking an EtagDownload.Result or one taking Unit.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.networking.EtagDownload

public class `BookLibraryController$$ExternalSyntheticLambda16`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // The argument must be an EtagDownload.Result; any other type makes the cast throw before
        // the handler runs.
        0 -> BookLibraryController.`$r8$lambda$0JtQ7q28QXaffQx5RqaSwPukIm8`(`f$0` as BookLibraryController, p0 as
            EtagDownload.Result)
        else -> BookDetailsFragment.`$r8$lambda$ByRsLTHFv9MbLc41_Xw9VHr5qfA`(`f$0` as BookDetailsFragment, p0 as Unit)
    }
}
