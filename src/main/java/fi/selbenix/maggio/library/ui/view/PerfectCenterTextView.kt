package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A single-line label (e.g. a category tag) whose glyphs sit in the exact vertical centre of the
 * view: the text is shifted by the difference between the font's line box and the drawn glyphs.
 */
class PerfectCenterTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val glyphBounds = Rect()

    init {
        includeFontPadding = false
        gravity = Gravity.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        if (layout == null || text.isEmpty() || layout.lineCount != 1) {
            super.onDraw(canvas)
            return
        }
        paint.getTextBounds(text.toString(), 0, text.length, glyphBounds)
        val baseline = this.baseline
        val contentTop = paddingTop
        val contentBottom = height - paddingBottom
        // Where the glyphs are drawn now, and where their centre should be.
        val glyphCentre = baseline + (glyphBounds.top + glyphBounds.bottom) / 2f
        val targetCentre = (contentTop + contentBottom) / 2f
        canvas.save()
        canvas.translate(0f, targetCentre - glyphCentre)
        super.onDraw(canvas)
        canvas.restore()
    }
}
