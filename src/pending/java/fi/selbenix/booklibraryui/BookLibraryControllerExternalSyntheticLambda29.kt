/*
 * Captures one object and a selector in a no-argument function, so the chosen handler runs later
 * with that object as its only input.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.maggio.library.news.News3000Fragment

class `BookLibraryController$$ExternalSyntheticLambda29`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any,
) : Function0<Any?> {
    /**
     * Selector 0 calls the BookLibraryController handler; any other selector calls the
     * News3000Fragment one.
     */
    override operator fun invoke(): Any? = when (`$r8$classId`) {
        0 -> BookLibraryController.`$r8$lambda$rQxIuvMs2q4sI0OioZ6O6GtA1bY`(`f$0` as BookLibraryController)
        else -> News3000Fragment.`$r8$lambda$k24KATHx_mZ7xaGLp_bO1VWETIg`(`f$0` as News3000Fragment)
    }
}
