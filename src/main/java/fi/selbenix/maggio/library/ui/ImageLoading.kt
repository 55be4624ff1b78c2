package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.getDrawableCompat
import fi.selbenix.editions.reader.util.DisplayResolution
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.min

/** Loads the issue screens' images (covers, bookmarked pages) with placeholders while they load. */
object ImageLoading {
    @JvmStatic
    fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
        // The load starts only after the provider emits its Picasso instance.
        Provider.picasso.single.subscribeBy { picassoProvider ->
            picassoProvider.picasso
                .load(url)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.image_loading_indicator)
                .error(R.drawable.image_loading_error)
                .into(imageView)
        }
    }

    @JvmStatic
    fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
        // If the indicator drawable cannot be loaded, the image is not requested at all.
        val image = getDrawableCompat(resources, R.drawable.image_loading_indicator)
            ?: return
        // Centers the loading indicator inside an area of the given size.
        val inset = InsetDrawable(
            image,
            size.width / 2 - image.intrinsicWidth / 2,
            size.height / 2 - image.intrinsicHeight / 2,
            size.width / 2 - image.intrinsicWidth / 2,
            size.height / 2 - image.intrinsicHeight / 2
        )

        Provider.picasso.single
            .subscribeBy { picassoProvider ->
                picassoProvider.picasso
                    .load(url)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(inset)
                    .error(R.drawable.image_loading_error)
                    .into(imageView)
            }
    }

    /** Stops a load still running into [imageView] and clears it, for an entry without an image. */
    @JvmStatic
    fun clearImage(imageView: ImageView) {
        Provider.picasso.single.subscribeBy { it.picasso.cancelRequest(imageView) }
        imageView.setImageDrawable(null)
    }

    @JvmStatic
    fun displayResolution(context: Context): DisplayResolution {
        // Throws if no display can be obtained from this context.
        val display = display(context)!!
        return DisplayResolution(display, context)
    }

    /**
     * The box a cover thumbnail is loaded into, in pixels: at most [maxWidth] (by default a third of
     * the display's width) wide, its height from the cover's aspect ratio ([coverSize]; 3:4 when it
     * has no size).
     */
    @JvmStatic
    @JvmOverloads
    fun maximumSizeForCoverThumbnail(context: Context, coverSize: IntSize, maxWidth: Int = displaySize(context).width / 3): IntSize {
        val width = min(maxWidth, context.resources.displayMetrics.density.times(THUMBNAIL_WIDTH_DP).toInt())
        val height = if (coverSize.width > 0 && coverSize.height > 0) width * coverSize.height / coverSize.width else width * 4 / 3
        return IntSize(width, height)
    }

    /** The display's size in pixels. */
    @JvmStatic
    fun displaySize(context: Context): IntSize =
        context.resources.displayMetrics.let { IntSize(it.widthPixels, it.heightPixels) }

    /** The display's size in density-independent points. */
    fun displaySizeDP(context: Context): IntSize =
        context.resources.displayMetrics.let { IntSize((it.widthPixels / it.density).toInt(), (it.heightPixels / it.density).toInt()) }

    private const val THUMBNAIL_WIDTH_DP = 160
}

/** The cover size a thumbnail without its own size (a bookmarked page) is laid out with. */
val minimumPlaceholderImageSize = IntSize(300, 400)
