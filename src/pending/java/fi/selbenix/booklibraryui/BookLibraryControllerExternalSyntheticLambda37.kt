/*
 * Wraps a selector and a captured object as a function forwarding to a handler taking
 * BooksMultiAnalytics and a Triple, or one taking ReadingListEventStore and a Boolean.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore

class `BookLibraryController$$ExternalSyntheticLambda37`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // The Triple's element types go unchecked by this star-projected cast.
        0 -> BookLibraryController.`$r8$lambda$i4DTMnK2OIcdqE6t4YqWtGjX7Ic`(`f$0` as BooksMultiAnalytics, p0 as
            Triple<*, *, *>)
        else -> ReadingListEventStore.`$r8$lambda$1LfuUWJNjTUS_1TDMXpUsYVEjyI`(`f$0` as ReadingListEventStore, p0 as Boolean)
    }
}
