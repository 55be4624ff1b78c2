/*
 * Packs an integer selector and one captured value into a one-argument function that forwards to
 * one of two static handlers.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.ui.FragmentPresenter

public class `BookLibraryController$$ExternalSyntheticLambda14`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    /**
     * Selector 0 picks the BookLibraryController handler; every other value picks the
     * News3000Fragment one, with both values cast to that handler's types.
     */
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        0 -> BookLibraryController.`$r8$lambda$6DDCck6Om9mIUqpL6U0j2ZRZXrw`(`f$0` as List<*>, p0 as BookMetadataProvider)
        else -> News3000Fragment.`$r8$lambda$1RxGjMybPLcdCncGNKTgv1aeV8E`(`f$0` as News3000Fragment, p0 as FragmentPresenter)
    }
}
