/*
 * Models deferred work that hands values to a callback; each combinator wraps the previous run, so
 * nothing executes until the outermost run is invoked.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

class Effect<A>(val run: (((A) -> Unit)) -> Unit) {
    companion object {
        fun <A> action(a: A) = Effect<A> { callback -> callback(a) }
    }

    /**
     * A null from f drops that value, so callback fires only for non-null results.
     */
    fun <B : Any> compactMap(f: (A) -> B?) = Effect<B> { callback ->
        run { a ->
            f(a)?.also(callback)
        }
    }

    fun <B> flatMap(f: (A) -> Effect<B>) =
        Effect<B> { callback -> run { a -> f(a).run { b -> callback(b) } } }

    fun <B> map(f: (A) -> B) = Effect<B> { callback -> run { a -> callback(f(a)) } }

    fun receiveOn(scheduler: Scheduler) = Effect<A> { callback ->
        run { a -> scheduler.scheduleDirect { callback(a) } }
    }
}
