/*
 * Draws the input onto a new ARGB_8888 bitmap of equal size, blurs it with radius 25 on the CPU
 * pool, recycles the input and returns whatever the blur call gives back.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.renderscript.RSRuntimeException
import coil3.size.Size
import coil3.transform.Transformation
import fi.selbenix.booklibraryui.imagetransformations.FastBlur
import fi.selbenix.booklibraryui.imagetransformations.RSBlur
import fi.selbenix.common.CoroutineContexts
import kotlinx.coroutines.withContext

/*
* Blurs the input bitmap with RenderScript, falling back to FastBlur when RenderScript fails.
*/
internal class BlurTransformation(val context: Context, private val width: Int, private val height: Int) : Transformation() {
    /**
     * The key changes only with width and height, so instances with equal dimensions share cached
     * results.
     */
    override val cacheKey: String
        get() = "blurred-${width}x$height"


    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        return withContext(CoroutineContexts.cpuPool) {
            val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint()
            paint.flags = Paint.FILTER_BITMAP_FLAG

            canvas.drawBitmap(input, 0f, 0f, paint)
            try {
                RSBlur.blur(context, output, 25)
            } catch (ex: RSRuntimeException) {
                FastBlur.blur(output, 25, true)
            } finally {
                // Runs on every path, even if the blur throws some other exception, so callers
                // must not touch the input afterwards.
                input.recycle()
            }
        }
    }
}
