/*
 * Yields a Single of the first non-null value the wrapper's observable emits, erroring if none
 * arrives.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

fun <T1 : Optional<T2>, T2> ProviderCurrentValueWrapper<T1>.nonNullSingle(): Single<T2> {
    return this.observable.filter { it.value != null }.take(1).map { it.value!! }.singleOrError()
}
