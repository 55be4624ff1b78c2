package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontally scrolling row of issue covers (the latest issues, or the secondary group below
 * them). It sizes itself to its content, as it sits inside the page's vertical scroll view.
 */
class LatestIssuesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        isNestedScrollingEnabled = false
        setHasFixedSize(false)
    }
}
