/*
 * A WebView that shares vertical touch drags with a nested-scrolling parent through
 * NestedScrollingChildHelper. onTouchEvent works on a copy of each event shifted by the parent's
 * accumulated offset. On a move it first offers the delta to the parent, then lets WebView scroll,
 * then reports the leftover. lastY and nestedOffsetY carry state across the events of one gesture,
 * and a down resets the offset.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

class NestedScrollWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) :
        WebView(context, attrs, defStyleAttr), NestedScrollingChild {

    /**
     * Last touch y, rebased whenever the parent moves this view, so the next move's delta counts
     * only finger travel.
     */
    private var lastY: Int = 0
    /**
     * Total distance the parent has shifted this view during the current gesture; it is added to
     * each copied event so WebView sees steady coordinates.
     */
    private var nestedOffsetY: Int = 0
    /**
     * Reused output arrays filled by the helper; index 1 holds the y value.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    private val childHelper: NestedScrollingChildHelper = NestedScrollingChildHelper(this)

    init {
        // This runs after childHelper is set, because property initializers above run first, and
        // the overridden setter delegates to it.
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int,
                                         consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
            childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int,
                                      dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
            childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var result = false
        // A copy, so the offsets never alter the caller's event; it is recycled before returning.
        val trackedEv = MotionEvent.obtain(ev)
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        // Raw y, read before the offset is applied.
        val eventY = trackedEv.y.toInt()
        // Example: if the parent moved the view 30 px earlier in the gesture, a touch at y=100
        // reaches WebView as 130.
        trackedEv.offsetLocation(0f, nestedOffsetY.toFloat())
        // Actions other than these are not passed to WebView, and the result stays false.
        when(action) {
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: lastY 200 and eventY 180 give deltaY 20.
                var deltaY  = lastY - eventY
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // The parent took part of the delta: if it consumed 15 of 20, then 5 is left
                    // for the later nested-scroll dispatch.
                    deltaY -= scrollConsumed[1]
                    // The view itself moved in the window, so lastY is rebased to keep the next
                    // delta from counting that shift.
                    lastY = eventY - scrollOffset[1]
                    trackedEv.offsetLocation(0f, -scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                }
                result = super.onTouchEvent(trackedEv)
                // NestedScroll
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    // The parent moved the view again while taking the leftover, so the same
                    // offset bookkeeping as the pre-scroll branch applies.
                    trackedEv.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }
            }
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(trackedEv)
                lastY = eventY
                // This starts after WebView has seen the down, so later moves have a parent to
                // dispatch to.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(trackedEv)
                // This ends the nested session so the parent can finish its own scrolling.
                stopNestedScroll()
            }
        }
        trackedEv.recycle()
        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = childHelper.stopNestedScroll()
}
