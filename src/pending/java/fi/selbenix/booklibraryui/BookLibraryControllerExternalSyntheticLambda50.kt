/*
 * Routes an Optional argument plus one captured value, by selector, to a BookLibraryController
 * handler with a URL or a top-level function with a Function2.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.`$r8$lambda$pO7LyEU17zeNluAbSXM_kWmvUQQ`
import java.net.URL

class `BookLibraryController$$ExternalSyntheticLambda50`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // The captured Function2 is cast with star projections, so its parameter types are not
        // checked here.
        0 -> BookLibraryController.`$r8$lambda$2tXzLBnFTb2oTHgvhQ13u5yy_Rg`(`f$0` as URL, p0 as Optional<*>)
        else -> `$r8$lambda$pO7LyEU17zeNluAbSXM_kWmvUQQ`(`f$0` as Function2<*, *, *>, p0 as Optional<*>)
    }
}
