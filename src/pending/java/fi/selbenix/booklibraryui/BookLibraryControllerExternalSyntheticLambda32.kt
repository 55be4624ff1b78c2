/*
 * A one-argument function that, by the selector, passes a captured URL or PodcastIdentifier
 * together with the argument, as an Optional, to a static handler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Optional
import java.net.URL

public class `BookLibraryController$$ExternalSyntheticLambda32`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function1<Any?, Any?> {
    public override operator fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        // Both branches take an Optional argument; only the captured value's expected type differs
        // between them.
        0 -> BookLibraryController.`$r8$lambda$6EE6XSUcrgIcW1f0LAxu8Alg0F8`(`f$0` as URL, p0 as Optional<*>)
        else -> BookDetailsFragment.`$r8$lambda$dN250EmAckbB79_LlDGnNs5BpoI`(`f$0` as PodcastIdentifier, p0 as
            Optional<*>)
    }
}
