/*
 * A one-argument function that the selector routes to a BookLibraryController handler taking a URL
 * and an Optional, or a ReadingListSyncNetworking handler taking a URLDownload.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.common.Optional
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class `BookLibraryController$$ExternalSyntheticLambda43`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // Selector 0 requires f$0 to be a URL and the argument an Optional.
        0 -> BookLibraryController.`$r8$lambda$ijJtRsvUqMUUguBQVxox_61Uk_c`(`f$0` as URL, p0 as Optional<*>)
        else -> ReadingListSyncNetworking.`$r8$lambda$9y04p5INNHRKEYqJ3GaP2Qy5AxA`(`f$0` as ReadingListSyncNetworking, p0 as URLDownload)
    }
}
