/*
 * Builds a related-items view model for one or more compositions from the composition members and
 * book lists in their Related metadata, loading book metadata for each titled list.
 * Recommendation-backed members take their data either from the network or straight from a
 * per-composition disk cache. On the network path, stored ETags are read and sent with the fetch,
 * successful results are written back as JSON beside their ETags, and the cache is then re-read.
 * Disk reads and writes are moved onto the background executor, and view model assembly runs on
 * the main executor. Cache files are named by a SHA-256 hash of each request body.
 */
package fi.selbenix.booklibraryui

import com.google.gson.Gson
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.RecommendationsDeserializer
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.booklibraryui.metadata.RelatedBookList
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.Recommendations
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.flatten
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

/** Renders view model with books based on [Related] metadata. **/
class RelatedItemsProcessor(
    private val recommendationsFetch: CompositionRecommendationsFetch,
    private val contentProvider: AppContentProvider,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor
) {

    init {
        // The cache root is created on the background executor, so constructing the processor does
        // not touch the file system on the calling thread.
        backgroundExecutor.execute { cacheDir.mkdirs() }
    }

    private val gson: Gson =
        GsonProvider.defaultGson.newBuilder().apply {
            // A copy of the default Gson with this adapter added, used both to write and to read
            // CachedRecommendations files.
            registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
        }.create()

    fun process(
        guids: Collection<Guid>,
        related: Collection<Related>,
        recommendationsSource: RecommendationsSource
    ): Single<RelatedViewModel> {
        // Members from every Related entry are pooled, and a null members list counts as empty.
        val members = ArrayList<CompositionMember>()
        related.forEach {
            members.addAll(it.members ?: listOf())
        }
        if (members.isEmpty()) {
            // For example, two Related entries whose members are both null give an empty pool, and
            // the result is this error rather than an empty view model.
            return Single.error(Exception("cannot create view model"))
        }
        val bookLists = related.map { it.bookLists }.flatten()
        return when (recommendationsSource) {
            RecommendationsSource.NETWORK -> {
                // One Single per composition guid; zip waits for all of them and merges their
                // member-to-recommendations maps into one.
                guids
                    .map { fetchAndSaveRecommendations(it, members) }
                    .let { Single.zip(it) { list -> list.map { map -> map.unsafeCast<Map<CompositionMember, List<Recommendations>>>() }.flatten() } }
                    .observeOn(Schedulers.from(mainExecutor))
                    .materialize()
                    .flatMap { notification ->
                        notification.error?.let { Log.error(it) }
                        // materialize turns a failed fetch into a notification, so the error is
                        // only logged and the view model is still built from whatever value the
                        // notification holds.
                        createViewModel(members, bookLists, notification.value)
                    }
            }
            RecommendationsSource.DISK -> {
                // Unlike the network branch, a failure here is not materialized and reaches the
                // subscriber as an error.
                guids
                    .map { loadCachedRecommendations(it, members) }
                    .let { Single.zip(it) { list -> list.map { map -> map.unsafeCast<Map<CompositionMember, List<Recommendations>>>() }.flatten() } }
                    .observeOn(Schedulers.from(mainExecutor))
                    .flatMap { createViewModel(members, bookLists, it) }
            }
        }
    }

    private fun recommendationsFile(compositionGuid: Guid, recommendationsRequests: RecommendationsRequests) =
        File(bookDir(compositionGuid), "rec-" + Helpers.sha256Hash(recommendationsRequests.body))

    private fun recommendationsEtagFile(compositionGuid: Guid, recommendationsRequests: RecommendationsRequests) =
        File(bookDir(compositionGuid), "rec-etag-" + Helpers.sha256Hash(recommendationsRequests.body))

    private fun bookDir(compositionGuid: Guid) =
        File(cacheDir, compositionGuid.toString())

    /**
     * Create view model of [members] recommendations,
     * [bookLists] and fetched [recommendations] for [members].
     */
    private fun createViewModel(
        members: List<CompositionMember>,
        bookLists: Map<String, RelatedBookList>,
        recommendations: Map<CompositionMember, List<Recommendations>?>? = null
    ) =
        Single.just(members)
            .map {
                // Each member becomes zero or more (title, books) pairs. A member with
                // recommendations gives one pair per Recommendations entry, so two entries give
                // two pairs. A horizontal member whose bookListName exists in bookLists gives one
                // pair, and all other members give nothing.
                it.flatMap { member ->
                    if (member.style == CompositionMember.Style.HORIZONTAL || member.hasRecommendations) {
                        if (member.hasRecommendations) {
                            recommendations?.get(member).orEmpty().map { recommendations ->
                                recommendations.title to recommendations.recommendations
                            }
                        } else {
                            member.bookListName
                                ?.let { bookListName -> bookLists[bookListName] }
                                ?.let { listOf(it.displayName to it.books) }
                                .orEmpty()
                        }
                    } else {
                        emptyList()
                    }
                }
            }
            .flatMap { pairsOfTitlesAndBooks ->
                if (pairsOfTitlesAndBooks.isNotEmpty()) {
                    // Metadata for every pair is requested together, and the zipped list keeps the
                    // order of the pairs.
                    Single.zip(pairsOfTitlesAndBooks.map { item(it.first, it.second) }) { list ->
                        list.map { it.unsafeCast<RelatedViewModel.Item>() }
                    }
                } else {
                    // An empty pair list skips zip. In the next step, items with no books are
                    // dropped, and an item repeating an earlier displayName is removed, so the
                    // first one is kept.
                    Single.just(listOf())
                }
            }
            .map { items ->
                RelatedViewModel(
                    items.filter { it.books.isNotEmpty() }.distinctBy { it.displayName }
                )
            }

    /**
     * Starting from Single.just(Unit) defers the itemMetadata call until subscription instead of
     * making it when the Single is built.
     */
    private fun item(displayName: String, books: List<Guid>) =
        Single.just(Unit)
            .flatMap { contentProvider.itemMetadata(books) }
            .map { mergeMetadataToList(it) }
            .map { RelatedViewModel.Item(displayName, it) }

    /**
     * Fetch and save recommendations and their ETags to disk.
     */
    private fun fetchAndSaveRecommendations(
        compositionGuid: Guid,
        members: List<CompositionMember>
    ) =
        members
            .filter { it.hasRecommendations }
            .let { membersWithRecommendations ->
                loadEtags(compositionGuid, membersWithRecommendations)
                    .observeOn(Schedulers.from(mainExecutor))
                    .flatMap { etags -> recommendationsFetch.fetchRecommendations(membersWithRecommendations, etags) }
                    .observeOn(Schedulers.from(backgroundExecutor))
                    .map { recommendationsResults ->
                        recommendationsResults.forEach { (member, result) ->
                            val recommendationsRequests = member.recommendations
                            // Only successful downloads are written, so for any other result the
                            // files from an earlier fetch stay in place.
                            if (recommendationsRequests != null && result.etagResult == EtagDownload.Result.SUCCESS) {
                                try {
                                    gson.toJson(CachedRecommendations(result.recommendations)).also {
                                        // The recommendations are wrapped in CachedRecommendations
                                        // so that loadCachedRecommendations can parse them with
                                        // the same Gson.
                                        Helpers.saveStringToDisk(
                                            recommendationsFile(compositionGuid, recommendationsRequests),
                                            it
                                        )
                                    }
                                    recommendationsEtagFile(compositionGuid, recommendationsRequests).also {
                                        // When the response has no ETag, the old ETag file is
                                        // deleted so that a later fetch does not send a tag
                                        // belonging to earlier content.
                                        result.etag?.let { etag ->
                                            Helpers.saveStringToDisk(it, etag)
                                        } ?: it.delete()
                                    }
                                } catch (e: Exception) {
                                    // A failed write is only logged, and the remaining members are
                                    // still processed.
                                    Log.warn(e)
                                }
                            }
                        }
                        recommendationsResults.mapValues { it.value.recommendations }
                    }
                    .flatMap {
                        // The returned map is read back from disk, so a member whose fetch did not
                        // succeed still yields its earlier cached recommendations, if any.
                        loadCachedRecommendations(compositionGuid, membersWithRecommendations)
                    }
            }

    private fun loadCachedRecommendations(
        compositionGuid: Guid,
        members: List<CompositionMember>
    ) =
        Single.just(members)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { list ->
                list
                    .filter { it.hasRecommendations }
                    .map { member ->
                        member to
                            (
                                member.recommendations?.let { recommendationsRequests ->
                                    Helpers.loadStringFromDisk(
                                        recommendationsFile(
                                            compositionGuid,
                                            recommendationsRequests
                                        )
                                    )?.let {
                                        try {
                                            // A file that fails to parse is logged and treated
                                            // like a missing file. It then maps to an empty list
                                            // and is removed by the isNotEmpty filter.
                                            gson.fromJson(it, CachedRecommendations::class.java)
                                        } catch (e: Exception) {
                                            Log.warn(e)
                                            return@let null
                                        }.recommendations
                                    }
                                } ?: listOf()
                                )
                    }
                    .toMap()
                    .filter { it.value.isNotEmpty() }
            }

    private fun loadEtags(
        compositionGuid: Guid,
        members: List<CompositionMember>
    ) =
        Single.just(members)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map {
                // Members with no request or no stored ETag map to an empty string and are
                // filtered out, so the fetch receives ETags only for entries cached earlier.
                it
                    .map {
                        it to (
                            it.recommendations?.let {
                                Helpers.loadStringFromDisk(recommendationsEtagFile(compositionGuid, it))
                            } ?: ""
                            )
                    }
                    .toMap()
                    .filter { it.value.isNotBlank() }
            }

    fun removeCachedItems(guids: Collection<Guid>) {
        // Deletion is queued on the background executor and the call returns at once; each
        // composition's whole directory, with recommendations and ETags, is removed.
        backgroundExecutor.execute {
            guids.forEach { compositionGuid ->
                Helpers.deleteDirectory(bookDir(compositionGuid))
            }
        }
    }
}
