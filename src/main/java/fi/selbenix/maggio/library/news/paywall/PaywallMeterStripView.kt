package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The meter strip of the article reader: the meter's text (e.g. how many free articles are left)
 * and a button to get access, in the display configuration's paymeter colours.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(context: Context, backgroundColor: Int, textColor: Int) : LinearLayout(context) {
    private val textView = TextView(context)
    private val getAccessButton = Button(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(backgroundColor)
        textView.setTextColor(textColor)
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(getAccessButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }

    /** The button's text; null hides the button. */
    fun setGetAccessText(text: String?) {
        getAccessButton.text = text
        getAccessButton.visibility = if (text != null) View.VISIBLE else View.GONE
    }

    fun setOnGetAccessClickListener(listener: (View) -> Unit) {
        getAccessButton.setOnClickListener(listener)
    }
}
