package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A pull-to-refresh container around a scroll view: the pull starts only when that scroll view
 * (found anywhere below this layout) is scrolled to its top.
 */
class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {

    override fun canChildScrollUp(): Boolean {
        val scrollView = findScrollView(this) ?: return super.canChildScrollUp()
        return scrollView.canScrollVertically(-1)
    }

    private fun findScrollView(view: View): View? {
        if (view !== this && (view is NestedScrollView || view is android.widget.ScrollView)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findScrollView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
