package fi.selbenix.common.ui

import android.net.Uri
import fi.selbenix.common.IntSize

/**
 * Builds the URL of an image scaled by the image service: the original URL with the wanted pixel
 * size, the scaling mode and an optional crop centre as query parameters.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode(val parameter: String) {
        /** Fill the size, cutting off what does not fit. */
        CROP("crop"),

        /** Fit inside the size, keeping the aspect ratio. */
        FIT("fit"),

        /** Fill the size exactly, ignoring the aspect ratio. */
        STRETCH("stretch"),
    }

    /**
     * [sizeInPoints] times [screenScale] gives the size in pixels. The crop centre ([thumbnailCropX],
     * [thumbnailCropY], fractions of the width and height) is only sent for [ScaledImageMode.CROP].
     */
    @JvmStatic
    @JvmOverloads
    fun scaledImageUrl(
        url: String,
        sizeInPoints: IntSize,
        screenScale: Int,
        mode: ScaledImageMode,
        thumbnailCropX: Number? = null,
        thumbnailCropY: Number? = null,
    ): String {
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("width", (sizeInPoints.width * screenScale).toString())
            .appendQueryParameter("height", (sizeInPoints.height * screenScale).toString())
            .appendQueryParameter("mode", mode.parameter)
        if (mode == ScaledImageMode.CROP && thumbnailCropX != null && thumbnailCropY != null) {
            builder.appendQueryParameter("crop_x", thumbnailCropX.toString())
            builder.appendQueryParameter("crop_y", thumbnailCropY.toString())
        }
        return builder.build().toString()
    }
}
