/*
 * Stateless function that casts its argument to a List and forwards it to a BookLibraryController
 * handler.
 */
package fi.selbenix.booklibraryui

class `BookLibraryController$$ExternalSyntheticLambda49` : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$doQMZxpRE829MeWH_oIulFLvNfo`(p0 as List<*>)
}
