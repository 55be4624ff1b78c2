/*
 * One object serves as both a Log.LogMessage and a BiFunction over the single captured value f$0,
 * and each interface method casts it to a different type before forwarding.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.`News3000Fragment$$ExternalSyntheticLambda12`
import fi.selbenix.rxjava.functions.BiFunction

public class `BookLibraryController$$ExternalSyntheticLambda17`(
    @JvmField val `f$0`: Any,
) : Log.LogMessage,
    BiFunction<Any?, Any?, Any?> {
    /**
     * Requires f$0 to be a News3000Fragment$$ExternalSyntheticLambda12; t and u pass through
     * uncast.
     */
    public override fun apply(t: Any?, u: Any?): Any? = News3000Fragment.`$r8$lambda$OVGtN4CAEGV6_CVfYCIXwNSNz5E`(`f$0` as `News3000Fragment$$ExternalSyntheticLambda12`,
        t, u)

    /**
     * Calling this when f$0 is not a Collection makes the cast throw.
     */
    public override fun `message`(): String = BookLibraryController.`$r8$lambda$s1HefVqZn7fEEb5fIPeC1sSOvUo`(`f$0` as
        Collection<*>)
}
