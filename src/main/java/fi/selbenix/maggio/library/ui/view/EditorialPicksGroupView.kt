package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container of one editorial picks group; its grid (m_editorial_picks_group_grid) holds the
 * picks. The group is hidden while its grid has no picks.
 */
class EditorialPicksGroupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val grid = if (childCount > 0) getChildAt(0) as? android.view.ViewGroup else null
        if (grid != null && grid.childCount == 0) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
