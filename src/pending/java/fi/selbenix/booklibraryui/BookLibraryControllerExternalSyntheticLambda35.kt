/*
 * Stateless function that casts its argument to Optional and returns what a BookLibraryController
 * handler makes of it.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Optional

class `BookLibraryController$$ExternalSyntheticLambda35` : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$I_S0oaWtIFTfVIaEsOiCWwr86Ek`(p0 as Optional<*>)
}
