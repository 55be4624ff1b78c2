/*
 * Serves metadata for guid lists from an in-memory LRU cache and fetches the rest from the wrapped
 * BookMetadataProvider. Under LOCAL preference, a repeat request for the same list while one is
 * pending gets the same shared Single from the requests map. Guids reported as not found are
 * pushed to unavailableGuids subscribers.
 */
package fi.selbenix.booklibraryui.feed

import android.util.LruCache
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.MultiMetadataResult
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject

internal class RemoteMetadataProvider(
    private val metadataProvider: BookMetadataProvider
) : MetadataProvider {
    /**
     * Pending requests keyed by the exact guid list, so [a, b] and [b, a] are separate keys;
     * guarded by synchronized(requests).
     */
    private val requests: MutableMap<List<Guid>, Single<List<Metadata>>> = mutableMapOf()

    private val memoryCache = LruCache<Guid, Metadata>(1000)

    private val unavailableGuidsSubject = PublishSubject.create<Collection<Guid>>()
    override val unavailableGuids: Observable<Collection<Guid>>
        get() = unavailableGuidsSubject

    override fun metadata(
        guids: List<Guid>,
        sourcePreference: SourcePreference
    ): Single<List<Metadata>> {
        if (guids.isEmpty()) {
            return Single.just(emptyList())
        }

        // Only LOCAL callers reuse a pending request; other preferences start a new fetch that
        // replaces the map entry.
        synchronized(requests) { requests[guids] }
            ?.takeIf { sourcePreference == SourcePreference.LOCAL }
            ?.let { inFlight -> return inFlight }

        val cachedGuidMap = if (sourcePreference == SourcePreference.LOCAL) {
            guids.metadataWithOtherFormats { memoryCache[it] }.associateBy { it.guid }
        } else emptyMap<Guid, Metadata>()

        // For example, guids [a, b, c] with only a cached give missingGuids [b, c].
        val missingGuids = guids - cachedGuidMap.keys
        Log.debug { "cached metadata: ${cachedGuidMap.keys.size}, remaining to fetch: ${missingGuids.size}" }
        // lateinit lets the doFinally lambda compare against the very Single it is attached to.
        lateinit var remaining: Single<List<Metadata>>
        remaining = metadataProvider
                .metadata(missingGuids, sourcePreference)
                .map { result: MultiMetadataResult ->
                    for (item in result.items.values) {
                        memoryCache.put(item.guid, item)
                    }

                    val allMetadata = cachedGuidMap + result.items
                    // Fails only when nothing was cached, fetched or reported missing.
                    if (allMetadata.isEmpty() && result.notFound.isEmpty()) {
                        throw Exception("No metadata available anywhere for requested ids")
                    }

                    if (result.notFound.isNotEmpty()) {
                        unavailableGuidsSubject.onNext(result.notFound)
                    }

                    guids.metadataWithOtherFormats { guid -> allMetadata[guid] }
                }
                .cache()
                .doFinally {
                    synchronized(requests) {
                        // The identity check keeps an older request that finishes from removing a
                        // newer entry for the same guids.
                        if (requests[guids] === remaining) requests -= guids
                    }
                }

        synchronized(requests) { requests[guids] = remaining }
        return remaining
    }
}
