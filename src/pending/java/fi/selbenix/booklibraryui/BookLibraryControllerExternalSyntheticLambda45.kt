/*
 * A function with only a selector and no captured value, passing its argument to a handler
 * expecting a SerializersModuleBuilder or one expecting an AppContentProvider.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import kotlinx.serialization.modules.SerializersModuleBuilder

/* synthetic */ class `BookLibraryController$$ExternalSyntheticLambda45`(
    @JvmField val `$r8$classId`: Int,
) : Function1<Any?, Any?> {
    /**
     * Selector 0 is the SerializersModuleBuilder path; every other value takes the
     * AppContentProvider path.
     */
    override fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        0 -> BookLibraryController.`$r8$lambda$VYBxbNXDqLwej8eh2_Ogh7XGPc4`(p0 as SerializersModuleBuilder)
        else -> BookDetailsFragment.`$r8$lambda$jcLTOC2Ui_JdJKxSAPEwCQggm1U`(p0 as AppContentProvider)
    }
}
