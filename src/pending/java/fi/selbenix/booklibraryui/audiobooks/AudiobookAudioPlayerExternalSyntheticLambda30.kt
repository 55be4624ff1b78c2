/*
 * Both roles read the single target field with different casts. apply needs it to be a
 * FetchAllPurchasesExternalSyntheticLambda3, and message needs a TocEntry. Each instance therefore
 * works only in the role that matches its target, and the other role fails its cast.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesExternalSyntheticLambda3
import fi.selbenix.rxjava.functions.BiFunction

// Shared lambda holder used both as a log message and as a combiner.
class AudiobookAudioPlayerExternalSyntheticLambda30(
    @JvmField val target: Any?
) : Log.LogMessage, BiFunction<Any?, Any?, Any?> {
    override fun apply(first: Any?, second: Any?): Any? {
        return FetchAllPurchases.`fetchAllPurchases$lambda$7$lambda$3`(
            target as FetchAllPurchasesExternalSyntheticLambda3,
            first,
            second
        )
    }

    override fun message(): String {
        return AudiobookAudioPlayer.`lambdaMessage30$lambda$29`(target as TocEntry)
    }
}
