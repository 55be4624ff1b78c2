/*
 * Holds typed references to the root of the issues recycler-grid layout and to its empty-state
 * text, swipe-refresh container and grid. Both inflate overloads create the tree and delegate to
 * bind. bind checks the three children in order, returns a holder only if all are present, and
 * otherwise throws an exception that names the first absent id. The fields are final, so a binding
 * always describes the single tree it was created from.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MFragmentIssuesRecyclerGridBinding {
    /**
     * Typed FrameLayout, so bind casts the root to that class; a layout with another root class
     * throws ClassCastException after all three child lookups succeed.
     */
    private final FrameLayout rootView;

    public final TextView mEmpty;

    public final SwipeRefreshLayout mIssuesRefreshContainer;

    public final RecyclerView mRecyclerGrid;

    private MFragmentIssuesRecyclerGridBinding(FrameLayout rootView, TextView mEmpty,
            SwipeRefreshLayout mIssuesRefreshContainer, RecyclerView mRecyclerGrid) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mRecyclerGrid = mRecyclerGrid;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MFragmentIssuesRecyclerGridBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentIssuesRecyclerGridBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToParent is always passed to the inflater as false. The addView call below then
        // does the attaching, so both paths return the same root and go through bind.
        View root = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, parent, false);
        if (attachToParent) {
            // The caller must supply a non-null parent whenever it asks for attachment.
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentIssuesRecyclerGridBinding bind(View rootView) {
        int id;
        missingId: {
            // id is assigned before each lookup because the error path after the block reads it.
            // The order of these steps therefore decides which id is reported when several views
            // are missing.
            id = R.id.m_empty;
            TextView mEmpty = ViewBindings.findChildViewById(rootView, R.id.m_empty);
            if (mEmpty == null) {
                break missingId;
            }
            id = R.id.m_issues_refresh_container;
            SwipeRefreshLayout mIssuesRefreshContainer = ViewBindings.findChildViewById(rootView, R.id.m_issues_refresh_container);
            if (mIssuesRefreshContainer == null) {
                break missingId;
            }
            id = R.id.m_recycler_grid;
            RecyclerView mRecyclerGrid = ViewBindings.findChildViewById(rootView, R.id.m_recycler_grid);
            if (mRecyclerGrid == null) {
                break missingId;
            }
            return new MFragmentIssuesRecyclerGridBinding((FrameLayout) rootView, mEmpty,
                    mIssuesRefreshContainer, mRecyclerGrid);
        }
        // The labeled block is left by break only, skipping the return. For example, a layout
        // without m_issues_refresh_container stops at that step, and m_recycler_grid is never
        // looked up.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
