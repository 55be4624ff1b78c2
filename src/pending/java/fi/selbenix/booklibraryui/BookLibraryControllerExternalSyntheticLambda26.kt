/*
 * Stateless function that casts its argument to an Optional and forwards it to a
 * BookLibraryController handler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

class `BookLibraryController$$ExternalSyntheticLambda26` : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$vU04Mwx_7UkR5YeeLS4ly8W11Vs`(p0 as Optional<*>)
}
