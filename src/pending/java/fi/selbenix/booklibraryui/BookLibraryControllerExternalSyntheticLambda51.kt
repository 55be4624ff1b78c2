/*
 * One-argument function from a selector and a captured object; calls go to a BookLibraryController
 * handler taking a BookLibrary and an EtagDownload.Result, or a BookDetailsFragment handler taking
 * a Metadata.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.networking.EtagDownload

public class `BookLibraryController$$ExternalSyntheticLambda51`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // Here f$0 must be a BookLibrary and the argument an EtagDownload.Result; the handler's
        // return value is passed back unchanged.
        0 -> BookLibraryController.`$r8$lambda$BiRqef4UdG8Kumhb_iZwp_kIxes`(`f$0` as BookLibrary, p0 as
            EtagDownload.Result)
        else -> BookDetailsFragment.`$r8$lambda$D_5DaA5gx3mZd7_bLW2wom5vfJM`(`f$0` as BookDetailsFragment, p0 as
            Metadata)
    }
}
