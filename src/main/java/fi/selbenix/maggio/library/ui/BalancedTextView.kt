package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that balances its lines: when the text wraps, the view narrows itself to the
 * smallest width that keeps the same number of lines, so the last line is not left short.
 */
open class BalancedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val layout = layout ?: return
        val lines = layout.lineCount
        if (lines < 2 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) return

        val padding = compoundPaddingLeft + compoundPaddingRight
        var low = 1
        var high = measuredWidth - padding
        // The narrowest text width that still fits the text in the same number of lines.
        while (low < high) {
            val mid = (low + high) / 2
            if (lineCountAt(mid) <= lines) high = mid else low = mid + 1
        }
        val balancedWidth = high + padding
        if (balancedWidth < measuredWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(balancedWidth, MeasureSpec.EXACTLY), heightMeasureSpec)
        }
    }

    private fun lineCountAt(width: Int): Int =
        android.text.StaticLayout.Builder
            .obtain(text, 0, text.length, paint, width)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .build()
            .lineCount
}
