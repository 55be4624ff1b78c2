/*
 * Stateless one-argument function that casts its argument to Picasso and passes it to a
 * BookLibraryController handler.
 */
package fi.selbenix.booklibraryui

import com.squareup.picasso.Picasso

class `BookLibraryController$$ExternalSyntheticLambda20` : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? = BookLibraryController.`$r8$lambda$3oJqEQ87_u4PWr5b4pg2z4CkT_o`(p0 as
        Picasso)
}
