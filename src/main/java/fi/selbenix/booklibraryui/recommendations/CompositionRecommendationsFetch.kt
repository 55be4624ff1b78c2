package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.rxjava.Single

/**
 * Fetches the recommendations of a composition's members: one request per member that has one.
 * A list without a title takes the member's title. A member whose request fails gets a FAILED
 * result with no lists, so the other members' results still arrive.
 */
class CompositionRecommendationsFetch(private val recommendationsProvider: RecommendationsProvider) {
    /** None of the members has a recommendations request. */
    class NoRequestsException : Exception("No recommendations requests")

    private fun fetch(member: CompositionMember, etag: String?): Single<Pair<CompositionMember, RecommendationsResult>>? {
        val request = member.recommendations ?: return null
        return recommendationsProvider.recommendations(request, etag)
            .map { result ->
                result.copy(recommendations = result.recommendations.map {
                    if (it.title.isEmpty()) it.copy(title = member.title.orEmpty()) else it
                })
            }
            .onErrorReturn { error ->
                Log.warn(error)
                RecommendationsResult(emptyList(), EtagDownload.Result.FAILED, null)
            }
            .map { member to it }
    }

    /** [etags] holds the stored ETag of members whose earlier answer is cached. */
    fun fetchRecommendations(
        members: List<CompositionMember>,
        etags: Map<CompositionMember, String> = emptyMap(),
    ): Single<Map<CompositionMember, RecommendationsResult>> {
        val fetches = members.mapNotNull { fetch(it, etags[it]) }
        if (fetches.isEmpty()) {
            return Single.error(NoRequestsException())
        }
        return Single.zip(fetches) { results ->
            results.associate { @Suppress("UNCHECKED_CAST") (it as Pair<CompositionMember, RecommendationsResult>) }
        }
    }
}
