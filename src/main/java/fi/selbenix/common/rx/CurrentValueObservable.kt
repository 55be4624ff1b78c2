package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * A read-only view of a [BehaviorSubject]: its stream plus its latest [value]. RxJava streams
 * never carry null, so the stream's items are non-null even for a nullable [T].
 */
class CurrentValueObservable<T>(private val subject: BehaviorSubject<T>) : Observable<T & Any>() {
    /** The latest value, or null before the first one. */
    val value: T? get() = subject.value

    override fun subscribeActual(observer: Observer<in T & Any>) {
        @Suppress("UNCHECKED_CAST")
        subject.subscribe(observer as Observer<in T>)
    }
}
