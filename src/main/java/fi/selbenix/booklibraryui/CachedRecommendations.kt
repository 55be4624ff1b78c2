package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.recommendations.Recommendations

/** The recommendation lists of one request, as RelatedItemsProcessor caches them on disk (Gson). */
data class CachedRecommendations(
    val recommendations: List<Recommendations>,
)
