package fi.selbenix.booklibraryui;

import android.content.Context;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count follows its width: as many columns as fit when no column may be
 * narrower than maxColumnWidth (at least one).
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private int maxColumnWidth;
    private int lastWidth = -1;
    private int lastColumnWidth = -1;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public int getMaxColumnWidth() {
        return maxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        this.maxColumnWidth = maxColumnWidth;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxColumnWidth > 0 && width > 0 && (width != lastWidth || maxColumnWidth != lastColumnWidth)) {
            lastWidth = width;
            lastColumnWidth = maxColumnWidth;
            setSpanCount(Math.max(1, width / maxColumnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
