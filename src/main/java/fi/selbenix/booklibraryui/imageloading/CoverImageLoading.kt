package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.rxjava.Single
import java.net.URL
import kotlin.math.max

/**
 * Configures the shared Picasso instance ([PicassoHolder]) and gives it once it is built.
 */
fun createPicasso(context: Context, networkStateProvider: NetworkStateProvider): Single<Picasso> {
    PicassoHolder.configure(context, networkStateProvider)
    return PicassoHolder.picasso
}

/**
 * Loads book covers into image views with [picasso].
 */
class CoverImageLoading(private val picasso: Picasso) {

    /**
     * Loads the cover at [url] scaled to [width] x [height] (a 0 keeps the aspect ratio). Without
     * a URL the [placeholder] is shown, if given.
     */
    fun loadCover(
        url: URL?,
        imageView: ImageView,
        width: Int,
        height: Int,
        @DrawableRes placeholder: Int? = null
    ) {
        if (url == null) {
            picasso.cancelRequest(imageView)
            if (placeholder != null) imageView.setImageResource(placeholder) else imageView.setImageDrawable(null)
            return
        }
        val request = picasso.load(url.toString())
        if (width > 0 || height > 0) request.resize(width, height)
        if (placeholder != null) request.placeholder(placeholder)
        request.into(imageView)
    }

    /**
     * Loads a blurred copy of the cover at [url], for the background behind the cover.
     */
    fun loadBlurredCover(
        context: Context,
        url: URL?,
        imageView: ImageView,
        width: Int,
        height: Int
    ) {
        if (url == null) {
            picasso.cancelRequest(imageView)
            imageView.setImageDrawable(null)
            return
        }
        val request = picasso.load(url.toString())
        if (width > 0 || height > 0) request.resize(width, height)
        request.transform(DownscaleBlur(context.resources.displayMetrics.density)).into(imageView)
    }

    /**
     * Blurs by shrinking the bitmap and scaling it back up with filtering.
     */
    private class DownscaleBlur(density: Float) : Transformation {
        private val factor = max(2, (BLUR_RADIUS_DP * density).toInt())

        override fun transform(source: Bitmap): Bitmap {
            val small = Bitmap.createScaledBitmap(
                source,
                max(1, source.width / factor),
                max(1, source.height / factor),
                true
            )
            val result = Bitmap.createScaledBitmap(small, source.width, source.height, true)
            if (small != result && small != source) small.recycle()
            if (result != source) source.recycle()
            return result
        }

        override fun key(): String = "downscale-blur-$factor"
    }

    private companion object {
        const val BLUR_RADIUS_DP = 8
    }
}
