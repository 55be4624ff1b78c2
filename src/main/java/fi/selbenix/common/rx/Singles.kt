/*
 * Each overload waits for all of its Singles and emits their values together as one tuple. If any
 * of them fails, the zipped Single fails with that error.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.rxjava.Single

/** Zips Singles into a Kotlin tuple, to be destructured by the subscriber. */
object Singles {
    fun <A, B> zipToTuple(a: Single<A>, b: Single<B>): Single<Pair<A, B>> =
        Single.zip(a, b) { va, vb -> Pair(va, vb) }

    fun <A, B, C> zipToTuple(a: Single<A>, b: Single<B>, c: Single<C>): Single<Triple<A, B, C>> =
        Single.zip(a, b, c) { va, vb, vc -> Triple(va, vb, vc) }

    fun <A, B, C, D> zipToTuple(a: Single<A>, b: Single<B>, c: Single<C>, d: Single<D>): Single<Tuple4<A, B, C, D>> =
        Single.zip(a, b, c, d) { va, vb, vc, vd -> Tuple4(va, vb, vc, vd) }
}
