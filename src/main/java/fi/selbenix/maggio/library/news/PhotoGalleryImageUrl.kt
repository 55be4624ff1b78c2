package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import kotlin.math.ceil
import kotlin.math.max

/**
 * The URL a gallery photo is shown from: scaled by the image service to fit the screen's longer
 * side in both directions (so one image serves both orientations) when the photo allows scaling,
 * else the photo's own URL.
 */
fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String {
    if (!photo.canScale) {
        return photo.url
    }
    val metrics = context.resources.displayMetrics
    val density = metrics.density.takeIf { it > 0f } ?: 1f
    val longSidePoints = (max(metrics.widthPixels, metrics.heightPixels) / density).toInt()
    return ScaledImageUrlProvider.scaledImageUrl(
        photo.url,
        IntSize(longSidePoints, longSidePoints),
        ceil(density).toInt(),
        ScaledImageUrlProvider.ScaledImageMode.FIT,
    )
}
