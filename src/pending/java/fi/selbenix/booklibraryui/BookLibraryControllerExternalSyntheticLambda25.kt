/*
 * Holds a selector and one captured value as a one-argument function that forwards to a
 * BookLibraryController or BookDetailsFragment handler, both values cast to match.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.metadata.Metadata

class `BookLibraryController$$ExternalSyntheticLambda25`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // Selector 0 needs f$0 to be a BookLibraryController and the argument an
        // AppContentDownload.CompositionAvailability.
        0 -> BookLibraryController.`$r8$lambda$RlRGKAbvPIkHQ3jn0CG_KPJ4DJs`(`f$0` as BookLibraryController, p0 as
            AppContentDownload.CompositionAvailability)
        else -> BookDetailsFragment.`$r8$lambda$aDfp49qf_VwJTyM6IzX90hvWeFs`(`f$0` as Metadata, p0 as BookPositions)
    }
}
