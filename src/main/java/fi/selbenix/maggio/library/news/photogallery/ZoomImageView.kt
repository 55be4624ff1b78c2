/*
 * Handles all touches itself. Each event goes first to the ScaleGestureDetector, which updates
 * zoom and the view's scale, and then the same event drives the tap and drag state. The start
 * point and flags are set on ACTION_DOWN and read on MOVE and UP/CANCEL, so each gesture is judged
 * against its own start. Dragging moves the whole view through translationY.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.min

/**
 * A gallery photo: pinch to zoom (1x to 4x), a tap goes to its click listener, and, when
 * [isSwipeToDismissEnabled], a vertical drag of the unzoomed photo moves it off the screen: the
 * dismiss progress listener hears how far (0 to 1) and a drag past a third of the height
 * dismisses it; a shorter one brings it back.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    var isSwipeToDismissEnabled = false

    private var onDismiss: (() -> Unit)? = null
    private var dismissProgressListener: ((Float) -> Unit)? = null
    private var zoom = 1f
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var dragging = false
    private var isTap = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each scale step multiplies onto the current zoom and is clamped. Zoom 3 times factor
            // 1.5 gives 4.5, which is kept at 4; zoom 1 times 0.8 stays at 1.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            scaleX = zoom
            scaleY = zoom
            return true
        }
    })

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    fun setDismissProgressListener(listener: (Float) -> Unit) {
        dismissProgressListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // A zoomed photo, or one in the middle of a pinch, never starts or continues a swipe.
        val canDrag = isSwipeToDismissEnabled && zoom == 1f && !scaleDetector.isInProgress
        // A second finger or movement of more than 16 px on either axis cancels the tap for the
        // rest of the gesture; only the next DOWN sets isTap again.
        if (event.pointerCount > 1 || abs(event.rawX - dragStartX) > TOUCH_SLOP_PX || abs(event.rawY - dragStartY) > TOUCH_SLOP_PX) isTap = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = event.rawX
                dragStartY = event.rawY
                dragging = false
                isTap = true
            }
            MotionEvent.ACTION_MOVE -> if (canDrag) {
                val dy = event.rawY - dragStartY
                // Once past the slop, dragging stays on, so the photo keeps following the finger
                // even inside 16 px. The translation is the full dy from the down point.
                if (dragging || abs(dy) > TOUCH_SLOP_PX) {
                    dragging = true
                    translationY = dy
                    dismissProgressListener?.invoke(progress(dy))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val dy = event.rawY - dragStartY
                    // Only a real lift past a third of the height dismisses; with height 900 that
                    // needs more than 300 px. CANCEL or a shorter drag snaps the photo back and
                    // reports progress 0.
                    if (event.actionMasked == MotionEvent.ACTION_UP && abs(dy) > height / 3f) {
                        onDismiss?.invoke()
                    } else {
                        translationY = 0f
                        dismissProgressListener?.invoke(0f)
                    }
                    dragging = false
                    // A finished drag consumes the UP, so it never also counts as a click.
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_UP && isTap) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * Progress reaches 1 at half the height: with height 900, a 225 px drag gives 0.5. An
     * unmeasured view (height 0) reports 1.
     */
    private fun progress(dy: Float): Float = if (height == 0) 1f else min(1f, abs(dy) / (height / 2f))

    private companion object {
        const val MAX_ZOOM = 4f
        const val TOUCH_SLOP_PX = 16f
    }
}
