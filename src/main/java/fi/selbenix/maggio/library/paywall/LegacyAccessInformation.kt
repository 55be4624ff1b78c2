package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.rxjava.Single

/** The access context a page gets when the user's product access is not known. */
internal const val UNKNOWN_ACCESS = "unknown"

/**
 * The user's access in the legacy form the sign-in and register pages read: the product access the
 * sign-in service gave (`{"product_access":[{"product_tag", "access", "message", "action_url"}]}`),
 * read when a page subscribes. "unknown" when no sign-in has given any, or the stored information
 * cannot be read.
 */
fun legacyAccessInformation(): Single<String> = Single.fromCallable {
    try {
        ProductAccessInformationProvider.INSTANCE.productAccessInformation?.jsonRepresentation ?: UNKNOWN_ACCESS
    } catch (e: RuntimeException) {
        // Not configured yet, or the stored JSON is not valid product access information.
        Log.warn("No legacy access information: $e")
        UNKNOWN_ACCESS
    }
}
