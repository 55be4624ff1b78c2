/*
 * Builds one shared Picasso instance asynchronously and publishes it through a single-value
 * subject. configure deletes the legacy cache and creates the disk-cached downloader on the IO
 * scheduler. It then builds Picasso with a 15 MiB memory cache (15 * 1024 * 1024 = 15,728,640
 * bytes) on the UI executor. Callers subscribe to picasso and receive the instance once that chain
 * succeeds.
 */
package fi.selbenix.booklibraryui.imageloading

import android.annotation.SuppressLint
import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Holds the shared Picasso instance once it has been configured.
 *
 * The downloader is created on the IO scheduler and Picasso itself is built
 * on the UI executor.
 */
@SuppressLint("StaticFieldLeak")
object PicassoHolder {
    /**
     * The subject holds its value for later subscribers, so picasso can be subscribed to before
     * configure is called.
     */
    private val _picasso = SingleSubject.create<Picasso>()
    val picasso: Single<Picasso> = _picasso

    fun configure(context: Context, networkStateProvider: NetworkStateProvider) {
        Single.just(Unit)
            .observeOn(Schedulers.io())
            .map {
                PicassoCronetDownloader.deleteLegacyPicassoCache(context)
                PicassoCronetDownloader.create(context, networkStateProvider, "booklibraryui_picasso_cache")
            }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .map { downloader ->
                Picasso.Builder(context)
                    .downloader(downloader)
                    .memoryCache(LruCache(15 * 1024 * 1024))
                    .build()
            }
            .subscribeBy ({
                // Errors are only logged and never forwarded to the subject, so after a failure
                // subscribers to picasso receive nothing.
                Log.error(it)
            }) {
                _picasso.onSuccess(it)
            }
    }
}
