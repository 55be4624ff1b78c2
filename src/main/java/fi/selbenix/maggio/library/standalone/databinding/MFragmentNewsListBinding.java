/*
 * Binds the m_fragment_news_list layout. inflate builds the view tree and passes it to bind, which
 * looks up the news grid and its refresh container by ID and wraps them together with the root,
 * cast to FrameLayout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MFragmentNewsListBinding {
    private final FrameLayout rootView;
    public final RecyclerView mNewsGrid;
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MFragmentNewsListBinding(FrameLayout rootView, RecyclerView mNewsGrid, SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.mNewsGrid = mNewsGrid;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentNewsListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the inflater returns the new root rather than the
     * parent, then adds that root to the parent by hand. The parent must be non-null when
     * attachToParent is true.
     */
    public static MFragmentNewsListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_fragment_news_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * missingId starts at the grid's ID and moves to the container's ID only once the grid is
     * found, so the exception names the first required view that is absent. If both are missing,
     * the grid is reported.
     */
    public static MFragmentNewsListBinding bind(View rootView) {
        int missingId = R.id.m_news_grid;
        RecyclerView mNewsGrid = ViewBindings.findChildViewById(rootView, R.id.m_news_grid);
        if (mNewsGrid != null) {
            int refreshContainerId = R.id.m_news_list_refresh_container;
            SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, R.id.m_news_list_refresh_container);
            if (mNewsListRefreshContainer != null) {
                return new MFragmentNewsListBinding((FrameLayout) rootView, mNewsGrid, mNewsListRefreshContainer);
            }
            missingId = refreshContainerId;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
