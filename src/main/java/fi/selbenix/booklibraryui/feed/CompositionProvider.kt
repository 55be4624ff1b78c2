/*
 * Supplies named composition models from three tiers: an in-memory map, a JSON file per name in
 * the composition directory, and a download from the prefix URL. `composition` picks the tier
 * order from a source preference and falls back to the other tier when the first yields nothing.
 * Downloads go through `EtagDownload` into a `.temp` file that is renamed over the stored file,
 * and the etag is then saved in shared preferences. In-flight requests are memoized per name so
 * concurrent callers share one run, and the memory map is read and written on the UI scheduler.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.unsafeCast
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * Holds no state beyond the three maps and the preferences entries, so every lookup is keyed only
 * by composition name.
 */
class CompositionProvider(
    private val compositionDir: File,
    private val prefixUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
    private val jsonSerialization: Json,
) {
    /**
     * Shared, cached chains from `composition`, keyed by name; an entry is dropped once a
     * subscription to it terminates or is disposed.
     */
    private val requests: MutableMap<String, Single<CompositionModel>> = mutableMapOf()
    /**
     * Shared download-then-read chains keyed by name, so overlapping network requests for one name
     * trigger a single download.
     */
    private val networkRequests: MutableMap<String, Single<Optional<CompositionModel>>> = mutableMapOf()

    /**
     * Parsed models kept in memory; filled only by `readComposition` when `updateLocalCache` is
     * true.
     */
    private val compositions: MutableMap<String, CompositionModel> = mutableMapOf()

    fun categoriesComposition(): Single<CompositionModel> =
        composition("_categories")

    /**
     * With the key removed, `currentEtag` returns null, so the next download carries no etag.
     */
    fun clearEtag(compositionName: String) {
        preferences.edit {
            remove(preferencesKey(compositionName))
        }
    }

    fun composition(
        name: String,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
        updateLocalCache: Boolean = true
    ): Single<CompositionModel> {
        // Both branches look up the same map, but only a LOCAL request returns the pending chain;
        // a NETWORK request builds a new chain that then replaces the entry.
        when (sourcePreference) {
            SourcePreference.NETWORK -> requests[name]
            SourcePreference.LOCAL -> requests[name]
        }?.let { memoized ->
            if (sourcePreference == SourcePreference.LOCAL) {
                return memoized
            }
        }

        // Starting from `just(name)` defers all work until subscription. LOCAL tries memory, then
        // disk, then network; NETWORK tries network, then memory or disk. An empty result from
        // both tiers becomes an error.
        return Single.just(name)
            .flatMap { compositionName ->
                when (sourcePreference) {
                    SourcePreference.LOCAL -> localComposition(compositionName, updateLocalCache)
                    SourcePreference.NETWORK -> remoteComposition(compositionName, updateLocalCache)
                }
            }
            .flatMap { optional ->
                optional.value
                    ?.let { composition -> Single.just(composition) }
                    ?: when (sourcePreference) {
                        SourcePreference.LOCAL -> remoteComposition(name = name, updateLocalCache = updateLocalCache)
                        SourcePreference.NETWORK -> localComposition(name = name, updateLocalCache = updateLocalCache)
                    }.map { optional ->
                        optional.value ?: throw Exception("could not get composition")
                    }
            }
            .observeOn(UiScheduler.scheduler)
            .cache()
            .doFinally {
                requests.remove(name)
            }
            .also { memoized ->
                requests[name] = memoized
            }
    }

    /**
     * For example, "_categories" maps to `_categories.json`, or `_categories.json.temp` when
     * reading a fresh copy.
     */
    private fun compositionFile(compositionName: String, readFreshCopy: Boolean = false): File =
        File(compositionDir, "$compositionName.json${if (readFreshCopy) ".temp" else ""}")

    /**
     * Appends `<name>.json` as one path segment to the prefix URL.
     */
    private fun compositionUrl(compositionName: String): URL =
        URL(
            prefixUrl.toAndroidUri()
                .buildUpon()
                .appendPath("$compositionName.json")
                .build()
                .toString()
        )

    private fun createDownload(compositionName: String): Single<EtagDownload.Result> =
        Single.create { emitter ->
            // The download goes to a temporary file that replaces the stored composition once complete.
            val fileName = compositionFile(compositionName, readFreshCopy = true)
            val destination = compositionFile(compositionName)

            EtagDownload(
                downloadFactory.downloadToFile(compositionUrl(compositionName), fileName),
                downloadQueue
            ).download(object : EtagDownload.Listener {
                // Offers the stored etag only while the stored file exists, so a deleted file
                // forces a full download.
                override fun currentEtag(): String? =
                    if (destination.exists()) preferences.getString(preferencesKey(compositionName), null) else null

                override fun onComplete(result: EtagDownload.Result, etag: String?) {
                    // The etag is saved only after a successful rename, keeping it in step with
                    // the file on disk. A non-FAILED result with no temp file leaves the stored
                    // etag as it was.
                    if (result != EtagDownload.Result.FAILED && fileName.exists() && fileName.renameTo(destination)) {
                        preferences.edit {
                            putString(preferencesKey(compositionName), etag)
                        }
                    }
                    // The result is emitted in every case, including FAILED, so callers decide
                    // whether to read from disk.
                    emitter.onSuccess(result)
                }
            })
        }

    /**
     * The memory map is read on the UI scheduler; a miss then falls through to a disk read on the
     * IO scheduler.
     */
    private fun localComposition(name: String, updateLocalCache: Boolean): Single<Optional<CompositionModel>> =
        Single.just(name)
            .observeOn(UiScheduler.scheduler)
            .map { compositionName ->
                Optional(compositions[compositionName])
            }
            .observeOn(Schedulers.io())
            .flatMap { localComposition ->
                if (localComposition.value != null) {
                    Single.just(localComposition)
                } else {
                    readComposition(name, updateLocalCache)
                }
            }

    private fun preferencesKey(compositionName: String): String =
        "composition_store_etag $compositionName"

    /**
     * The file is parsed on the IO scheduler, and the result is stored in memory on the UI
     * scheduler.
     */
    private fun readComposition(name: String, updateLocalCache: Boolean): Single<Optional<CompositionModel>> =
        Single.just(name)
            .observeOn(Schedulers.io())
            .map { name ->
                Optional(readCompositionFromDisk(name))
            }
            .observeOn(UiScheduler.scheduler)
            .map { optional ->
                optional.also {
                    // With `updateLocalCache` false, the memory map is untouched, so later LOCAL
                    // requests read the file again.
                    if (updateLocalCache) {
                        optional.value?.let { composition ->
                            compositions[name] = composition
                        }
                    }
                }
            }

    /**
     * Missing text yields null. A parse error is logged and also yields null, so a corrupt file
     * counts as absent rather than failing the chain.
     */
    private fun readCompositionFromDisk(name: String): CompositionModel? =
        Helpers.loadStringFromDisk(compositionFile(name))?.let { rawText ->
            val rawJson: CompositionFeed? = try {
                jsonSerialization.decodeFromString(rawText)
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }
            rawJson?.data?.also { composition ->
                composition.updateExtraProperties()
            }
        }

    private fun remoteComposition(name: String, updateLocalCache: Boolean): Single<Optional<CompositionModel>> =
        networkRequests[name]
            ?: if (networkStateProvider.isInternetConnectionAvailable()) {
                createDownload(name)
                    .flatMap { result ->
                        if (result != EtagDownload.Result.FAILED) {
                            // Any non-FAILED result reads the stored file, which may be the one
                            // kept from before.
                            readComposition(name, updateLocalCache)
                        } else {
                            Single.just(Optional<CompositionModel>(null))
                        }
                    }
                    .cache()
                    .doFinally {
                        networkRequests.remove(name)
                    }
                    .also { request ->
                        networkRequests[name] = request
                    }
            } else {
                Single.just(Optional(null))
            }

    /**
     * Each name is requested network-first, and the results are zipped in input order; any single
     * failure fails the whole result.
     */
    fun fetchCompositions(compositionNames: Collection<String>): Single<out Collection<CompositionModel>> {
        val requests = compositionNames
            .map { compositionName ->
                composition(compositionName, SourcePreference.NETWORK)
            }
        return Single
            .zip(requests) { compositions -> compositions.map { it.unsafeCast<CompositionModel>() } }
            .observeOn(UiScheduler.scheduler)
    }
}
