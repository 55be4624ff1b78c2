package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A FrameLayout that can keep touches from its children: while [interceptsTouches] is set, every
 * touch stops here (for example while the content under it is being replaced).
 */
class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    var interceptsTouches: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        interceptsTouches || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        interceptsTouches || super.onTouchEvent(event)
}
