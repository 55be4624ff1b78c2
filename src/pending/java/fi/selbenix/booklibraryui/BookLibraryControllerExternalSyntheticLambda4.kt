/*
 * One-argument function over a captured value whose selector sends calls to a
 * BookLibraryController handler or a ReadingListSyncService handler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService

public class `BookLibraryController$$ExternalSyntheticLambda4`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // In branch 0 the List is the captured value and the AppContentProvider the argument; in
        // the other branch the List is the argument.
        0 -> BookLibraryController.`$r8$lambda$k3aFhUlW4ZLHWssTOmmyeL7wTtY`(`f$0` as List<*>, p0 as AppContentProvider)
        else -> ReadingListSyncService.`$r8$lambda$RFB1jrmXQi_XiHVtT3PD0r9nJEQ`(`f$0` as
            ReadingListSyncService, p0 as List<*>)
    }
}
