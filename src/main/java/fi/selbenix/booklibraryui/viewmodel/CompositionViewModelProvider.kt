/*
 * Builds composition view models and publishes them through a BehaviorSubject, first without
 * recommendations and then with them once they arrive. viewModel() emits the plain model at once,
 * fetches recommendations for the composition members and resolves their guids to metadata, taking
 * it from the composition first and from the app content provider for the rest. It emits a second
 * model only if some list is non-empty. latestViewModel and waitingForRecommendations are shared
 * between calls, so a repeat call with an equal model while a fetch is pending returns the
 * existing subject instead of fetching again.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

class CompositionViewModelProvider {
    /**
     * Subject from the most recent call that started a fetch; older fetches keep emitting only
     * into their own subject.
     */
    private var latestViewModel: BehaviorSubject<CompositionViewModel>? = null
    /**
     * True from when a fetch starts until the fetch for the current subject completes, whether it
     * succeeds or fails.
     */
    private var waitingForRecommendations: Boolean = false
    private val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> = Provider.recommendationsFetch
    private val appContentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider

    // Falls back to an empty result when no recommendations fetch is available.
    private fun fetchRecommendations(
        composition: List<CompositionMember>,
    ): Single<Map<CompositionMember, RecommendationsResult>> =
        recommendationsFetch
            .single
            .flatMap { provider ->
                provider.value?.fetchRecommendations(composition)
                    ?: Single.just(emptyMap())
            }

    /**
     * A null map, as on error, or a map whose lists are all empty counts as none; for example
     * {member: []} gives false.
     */
    private fun hasRecommendations(
        recommendations: Map<CompositionMember, List<RecommendationsWithMetadata>>?,
    ): Boolean =
        recommendations?.values?.any { it.isNotEmpty() } ?: false

    private fun recommendationsWithMetadata(
        rawResponse: Map<CompositionMember, RecommendationsResult>,
        compositionModel: CompositionModel,
    ): Single<Map<CompositionMember, List<RecommendationsWithMetadata>>> {
        // Flattens every result's recommendation lists into one guid list without duplicates, so
        // each guid is looked up once.
        val recommendationsItemGuids = rawResponse.values.flatMap { it.recommendations }.flatMap { it.recommendations }.distinct()
        val metadataInComposition = compositionModel.books(recommendationsItemGuids)
        val guidsWithMetadata = metadataInComposition.flatMap { guids(it) }
        // Only guids not covered by metadata already in the composition are requested from the app
        // content provider.
        val guidsWithoutMetadata = recommendationsItemGuids.minus(guidsWithMetadata.toSet())

        Log.debug { "Metadata found in composition: ${metadataInComposition.size}" }
        Log.debug { "Remaining ids to fetch: ${guidsWithoutMetadata.size}" }

        return appContentProvider
            .single
            .flatMap { it.itemMetadata(guidsWithoutMetadata) }
            .map { mergeMetadataToList(it!!) }
            .map { metadataInComposition.plus(it!!).associateBy { metadata -> metadata.guid } }
            .map { metadataByGuid ->
                rawResponse.mapValues {
                    it.value.recommendations.map { recommendations ->
                        RecommendationsWithMetadata(
                            recommendations.title,
                            recommendations.recommendations.mapNotNull { guid -> metadataByGuid[guid] },
                        )
                    }
                }
            }
    }

    val viewModel: CompositionViewModel?
        get() = latestViewModel?.value

    fun viewModel(
        compositionModel: CompositionModel,
        isPodcasts: Boolean = false,
        showLogo: Boolean = false,
    ): CurrentValueObservable<CompositionViewModel> {
        val viewModel = CompositionViewModel.fromComposition(compositionModel, isPodcasts, showLogo)

        val prevLatestViewModel = latestViewModel
        // Reuse needs a fetch still pending for the previous subject and a model equal to that
        // subject's current value; after a completed fetch the flag is false, so a new subject and
        // fetch are made.
        if (
            prevLatestViewModel != null &&
            waitingForRecommendations &&
            viewModel.composition == prevLatestViewModel.value.composition &&
            viewModel == prevLatestViewModel.value
        ) {
            return CurrentValueObservable(prevLatestViewModel)
        } else {
            val newSubject = BehaviorSubject.create<CompositionViewModel>()
            latestViewModel = newSubject

            // Emitting the plain model first gives subscribers a value immediately, before any
            // recommendations arrive.
            newSubject.onNext(viewModel)
            waitingForRecommendations = true
            ignoreDisposable(fetchRecommendations((viewModel.composition).members)
                .flatMap {
                    recommendationsWithMetadata(it, compositionModel)
                }
                .subscribe { recommendations, error ->
                    if (latestViewModel === newSubject) waitingForRecommendations = false
                    if (hasRecommendations(recommendations)) {
                        newSubject.onNext(
                            CompositionViewModel.fromComposition(
                                compositionModel,
                                recommendations,
                                isPodcasts,
                                showLogo,
                            ),
                        )
                    } else {
                        // Reached on error or when every list is empty; NoRequestsException is
                        // logged at debug level and other errors as warnings.
                        when (error) {
                            is CompositionRecommendationsFetch.NoRequestsException -> Log.debug { "no recommendations requests" }
                            null -> {
                                // This is normal code path, do nothing.
                            }
                            else -> Log.warn(error)
                        }
                    }
                })
            return CurrentValueObservable(newSubject)
        }
    }
}
