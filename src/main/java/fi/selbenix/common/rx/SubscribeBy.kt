/*
 * Each extension forwards to the library's own subscribe, wrapping the named callbacks in lambdas.
 * It returns that call's Disposable for the caller to keep or dispose.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Flowable
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

// Subscribing with named Kotlin callbacks. An error without an onError callback is logged.

private val logError: (Throwable) -> Unit = { Log.error(it) }
/**
 * Shared no-op defaults. ignoreValue takes Any?, so one lambda serves as the item handler for
 * every value type T.
 */
private val ignoreComplete: () -> Unit = {}
private val ignoreValue: (Any?) -> Unit = {}

/**
 * The item handler comes last, so a trailing lambda is the item handler, as in
 * observable.subscribeBy { use(it) }; errors are then logged.
 */
fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = ignoreComplete,
    onNext: (T) -> Unit = ignoreValue,
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

fun <T> Flowable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = ignoreComplete,
    onNext: (T) -> Unit = ignoreValue,
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

fun <T> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = ignoreValue,
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

/**
 * The same call as a top-level function taking the Single as an argument. The Single extension
 * above compiles to an identical JVM signature, so this one needs its own JVM name.
 */
@JvmName("subscribeSingleBy")
fun <T> subscribeBy(
    single: Single<T>,
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = ignoreValue,
): Disposable = single.subscribeBy(onError, onSuccess)

fun <T> Maybe<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = ignoreComplete,
    onSuccess: (T) -> Unit = ignoreValue,
): Disposable = subscribe({ onSuccess(it) }, { onError(it) }, { onComplete() })

/**
 * Completable's subscribe takes the completion callback first, the reverse of the order of the
 * named parameters here.
 */
fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = ignoreComplete,
): Disposable = subscribe({ onComplete() }, { onError(it) })
