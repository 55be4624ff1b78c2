@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers

import java.util.concurrent.Executor

/**
 * Imitates the legacy `AsyncTask` API with RxJava: the background block runs on the given executor
 * (or the io scheduler) and its result is handed to the main block on the UI executor.
 */

@JvmOverloads
public fun <T> asyncTask(backgroundBlock: () -> T,
                         mainBlock: (T) -> Unit = {},
                         executor: Executor? = null): Disposable {
    // The background block runs on the given executor, or io when none is given, because the first
    // observeOn moves the map there. Optional lets a null result pass through RxJava.
    return Single.just(Unit)
            .observeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
            .map { Optional(backgroundBlock()) }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribeBy(
                    onError = { throw it }
            ) {
                // value is null when backgroundBlock returned null.
                mainBlock(it.value as T)
            }
}

@JvmOverloads
public fun voidAsyncTask(backgroundBlock: () -> Unit,
                         mainBlock: () -> Unit = {},
                         executor: Executor? = null): Disposable = asyncTask(backgroundBlock, { mainBlock() }, executor)

/**
 * This overload lets callers pass an executor without a main block.
 */
public fun voidAsyncTask(backgroundBlock: () -> Unit,
                         executor: Executor? = null) : Disposable = voidAsyncTask(backgroundBlock, {}, executor)
