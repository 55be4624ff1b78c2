package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.RSRuntimeException
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import fi.selbenix.booklibraryui.imagetransformations.FastBlur
import fi.selbenix.booklibraryui.imagetransformations.RSBlur
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.rxjava.Single
import java.net.URL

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
        request.transform(Blur(context.applicationContext)).into(imageView)
    }

    /**
     * Blurs with RenderScript, falling back to [FastBlur] where RenderScript fails.
     */
    private class Blur(private val context: Context) : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val output = source.copy(Bitmap.Config.ARGB_8888, true)
            source.recycle()
            return try {
                RSBlur.blur(context, output, BLUR_RADIUS)
            } catch (e: RSRuntimeException) {
                FastBlur.blur(output, BLUR_RADIUS, true)
            }
        }

        override fun key(): String = "blur-$BLUR_RADIUS"
    }

    private companion object {
        const val BLUR_RADIUS = 25
    }
}
