/*
 * Binds one BookLibraryController to a callback that expects Unit and forwards both to a static
 * handler.
 */
package fi.selbenix.booklibraryui

class `BookLibraryController$$ExternalSyntheticLambda23`(
    @JvmField val `f$0`: BookLibraryController,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$cZZG7E_mxF0fcINQSPw9qJdAzXg`(`f$0`, p0 as
        Unit)
}
