package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

/**
 * Blurred backdrops of covers: the image is decoded small and scaled down to a few dozen pixels,
 * so the view that stretches it over the screen shows it blurred. Decoding runs on the cpu
 * executor, the result comes back on the ui executor (both set with [configure]).
 */
object Blur {
    private const val BLURRED_WIDTH = 24

    private var uiExecutor: Executor? = null
    private var cpuExecutor: Executor? = null

    fun configure(uiExecutor: Executor, cpuExecutor: Executor) {
        this.uiExecutor = uiExecutor
        this.cpuExecutor = cpuExecutor
    }

    /** [callback] gets the blurred image, or null when [file] can't be decoded or Blur is not configured. */
    @Suppress("UNUSED_PARAMETER")
    fun blurImage(context: Context, file: File, callback: (Bitmap?) -> Unit) {
        val ui = uiExecutor
        val cpu = cpuExecutor
        if (ui == null || cpu == null) {
            callback(null)
            return
        }
        cpu.execute {
            val blurred = try {
                blurred(file)
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
            ui.execute { callback(blurred) }
        }
    }

    private fun blurred(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= BLURRED_WIDTH) sampleSize *= 2
        val sampled = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return null
        val height = (BLURRED_WIDTH.toFloat() * sampled.height / sampled.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(sampled, BLURRED_WIDTH, height, true)
    }
}
