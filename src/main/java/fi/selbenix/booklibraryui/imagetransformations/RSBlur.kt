/*
 * Blurs a bitmap in place with RenderScript. The bitmap is wrapped in an input allocation, the
 * intrinsic blur writes into a second allocation of the same type, and the result is copied back
 * over the bitmap. Every RenderScript object is destroyed in finally, even when a step throws.
 */
package fi.selbenix.booklibraryui.imagetransformations

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Gaussian blur with RenderScript's intrinsic blur. Throws RSRuntimeException where RenderScript
 * is not available.
 */
@Suppress("DEPRECATION")
object RSBlur {
    /**
     * Blurs [bitmap] in place with [radius] (clamped to RenderScript's 1..25) and returns it.
     */
    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        // These are declared before try as nullable so that finally can destroy whatever was
        // created before a failure.
        var rs: RenderScript? = null
        var input: Allocation? = null
        var output: Allocation? = null
        var script: ScriptIntrinsicBlur? = null
        try {
            rs = RenderScript.create(context)
            input = Allocation.createFromBitmap(
                rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT
            )
            // The output has the input's type, so copyTo fits the bitmap exactly.
            output = Allocation.createTyped(rs, input.type)
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setInput(input)
            // For example, 40 becomes 25.0 and 0 becomes 1.0.
            script.setRadius(radius.coerceIn(1, 25).toFloat())
            script.forEach(output)
            output.copyTo(bitmap)
        } finally {
            rs?.destroy()
            input?.destroy()
            output?.destroy()
            script?.destroy()
        }
        return bitmap
    }
}
