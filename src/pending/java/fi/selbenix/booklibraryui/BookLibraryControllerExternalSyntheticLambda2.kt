/*
 * Packs a selector and one captured value into a one-argument function that calls either a
 * BookLibraryController handler taking a Tuple4 or a top-level function taking a LinksOverlayState
 * and a DrawScope.
 */
package fi.selbenix.booklibraryui

import androidx.compose.ui.graphics.drawscope.DrawScope
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.editions.reader.editions.compose.LinksOverlayState
import fi.selbenix.editions.reader.editions.compose.`$r8$lambda$uzVGxEcDS_GH_GbtoD_7qpG5daY`

class `BookLibraryController$$ExternalSyntheticLambda2`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // The Tuple4 is cast with star projections, so its four element types are not checked
        // here.
        0 -> BookLibraryController.`$r8$lambda$45Jxyh9dw2JojXKzYsyKZohw6js`(`f$0` as BookLibraryController, p0 as
            Tuple4<*, *, *, *>)
        else -> `$r8$lambda$uzVGxEcDS_GH_GbtoD_7qpG5daY`(`f$0` as LinksOverlayState, p0 as DrawScope)
    }
}
