package fi.selbenix.booklibraryui.imagetransformations

import android.graphics.Bitmap

/**
 * Blur in plain Kotlin, for when RenderScript is not available: three passes of a horizontal and
 * vertical box blur, which together come close to a Gaussian blur.
 */
object FastBlur {
    /**
     * Blurs [sentBitmap] with [radius] and returns the result: [sentBitmap] itself when
     * [canReuseInBitmap] is true and it is mutable, else a blurred copy.
     */
    fun blur(sentBitmap: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap {
        val bitmap = if (canReuseInBitmap && sentBitmap.isMutable) {
            sentBitmap
        } else {
            sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        }
        if (radius < 1) return bitmap

        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val scratch = IntArray(w * h)
        repeat(3) {
            boxBlur(pixels, scratch, w, h, radius, horizontal = true)
            boxBlur(scratch, pixels, w, h, radius, horizontal = false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * Averages each pixel with [radius] neighbours on both sides along one axis, with the edge
     * pixels repeated past the border.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val window = 2 * radius + 1
        for (line in 0 until lines) {
            fun index(i: Int): Int {
                val p = i.coerceIn(0, length - 1)
                return if (horizontal) line * w + p else p * w + line
            }
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            for (i in -radius..radius) {
                val c = src[index(i)]
                a += c ushr 24; r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
            }
            for (i in 0 until length) {
                dst[index(i)] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
                val out = src[index(i - radius)]
                val inc = src[index(i + radius + 1)]
                a += (inc ushr 24) - (out ushr 24)
                r += ((inc shr 16) and 0xff) - ((out shr 16) and 0xff)
                g += ((inc shr 8) and 0xff) - ((out shr 8) and 0xff)
                b += (inc and 0xff) - (out and 0xff)
            }
        }
    }
}
