package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.common.networking.EtagDownload

/**
 * The answer to one recommendations request: the lists that arrived ([etagResult] SUCCESS), or no
 * lists when the stored copy is still current (NOT_MODIFIED, [etag] is the stored one) or the
 * request failed (FAILED, no etag).
 */
data class RecommendationsResult(
    val recommendations: List<Recommendations>,
    val etagResult: EtagDownload.Result,
    val etag: String?,
)
