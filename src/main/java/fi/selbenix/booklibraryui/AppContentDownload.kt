/*
 * Downloads ratings and app content compositions together and reports only whether the
 * compositions could be fetched. download zips the two Singles and keeps the second. Each inner
 * Single is built with Single.create and turns the failures it checks for into FAILED or
 * UNAVAILABLE values rather than errors: no connection, a missing ratings provider, or a failed
 * composition fetch. The compositions requested are the appconfig's list plus extraCompositions.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single

class AppContentDownload(
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    private val networkStateProvider: NetworkStateProvider,
    private val appconfigStore: AppconfigStore<BooksConfig>,
    private val extraCompositions: Collection<String>
) {

    enum class CompositionAvailability {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * If the appconfig or its appContentCompositions is null, extraCompositions are ignored and
     * the result is UNAVAILABLE; an empty combined list is also UNAVAILABLE.
     */
    private fun downloadAppconfigCompositions(): Single<CompositionAvailability> {
        return (
            appconfigStore.appconfig?.appContentCompositions?.plus(extraCompositions)
                ?.let { compositions ->
                    if (compositions.isEmpty()) {
                        Single.just(CompositionAvailability.UNAVAILABLE)
                    } else {
                        // A fetch error becomes UNAVAILABLE instead of an error, and any fetched
                        // result, whatever its content, counts as AVAILABLE.
                        Single.create<CompositionAvailability> { emitter ->
                            compositionProvider.single.flatMap { provider ->
                                provider.fetchCompositions(compositions)
                            }.subscribeBy(
                                onError = {
                                    emitter.onSuccessIfNotDisposed(CompositionAvailability.UNAVAILABLE)
                                },
                                onSuccess = {
                                    emitter.onSuccessIfNotDisposed(CompositionAvailability.AVAILABLE)
                                }
                            )
                        }
                    }
                }
            ) ?: Single.just(CompositionAvailability.UNAVAILABLE)
    }

    private fun downloadRatings(): Single<EtagDownload.Result> {
        return Single.create { emitter ->
            if (!networkStateProvider.isInternetConnectionAvailable()) {
                Log.debug {
                    "Not downloading ratings, no internet connection available."
                }
                emitter.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
                // Returns early so the ratings provider is not consulted after FAILED has been
                // emitted.
                return@create
            }
            ratingsProvider.get { ratingsProviderOptional ->
                val ratings = ratingsProviderOptional.value
                // A missing ratings provider yields FAILED; otherwise the refresh result is
                // forwarded as it arrives.
                if (ratings == null || ratings.refresh()
                    .subscribeBy(onSuccess = { result -> emitter.onSuccessIfNotDisposed(result) }) == null
                ) {
                    emitter.onSuccessIfNotDisposed(EtagDownload.Result.FAILED)
                }
            }
        }
    }

    fun download(): Single<CompositionAvailability> =
        Singles.zipToTuple(downloadRatings(), downloadAppconfigCompositions()).map {
            // The ratings result is discarded; zipping with it only makes download wait for the
            // ratings refresh to finish.
            it.second
        }
}
