package fi.selbenix.booklibraryui.bookscommon

import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Text helpers for descriptions shown in the books screens.
 */
object UiUtils {
    /** Shows [html] as formatted text with tappable links; null shows nothing. */
    @JvmStatic
    fun setHtmlText(textView: TextView, html: String?) {
        textView.text = html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).trim() }
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Shows plain [text] with web addresses and e-mail addresses turned into links. */
    @JvmStatic
    fun setTextWithAutoLinks(textView: TextView, text: String?) {
        textView.text = text
        Linkify.addLinks(textView, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
    }
}
