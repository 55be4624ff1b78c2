/*
 * Wraps the downloaded-issues layout in typed references to its root and three child views, so
 * callers avoid repeated id lookups. Callers either inflate, which builds the view tree and hands
 * it to bind, or call bind on a tree they already have. bind looks up each required child in a
 * fixed order and builds the immutable holder only when every lookup succeeds; otherwise it
 * throws.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MFragmentDownloadedIssuesBinding {
    /**
     * Private and reached through getRoot. Because it is typed FrameLayout, bind casts the root,
     * so a layout whose root is another class fails with ClassCastException rather than the
     * missing-view error.
     */
    private final FrameLayout rootView;

    public final TextView empty;

    public final FrameLayout mCardViewWrapper;

    public final RecyclerView mGrid;

    private MFragmentDownloadedIssuesBinding(FrameLayout rootView, TextView empty,
            FrameLayout mCardViewWrapper, RecyclerView mGrid) {
        this.rootView = rootView;
        this.empty = empty;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mGrid = mGrid;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MFragmentDownloadedIssuesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentDownloadedIssuesBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build the root's layout parameters;
        // attaching is done by hand below. With the one-argument overload the parent is null, so
        // there is no container to build those parameters from.
        View root = inflater.inflate(R.layout.m_fragment_downloaded_issues, parent, false);
        if (attachToParent) {
            // A true flag with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentDownloadedIssuesBinding bind(View rootView) {
        int id;
        missingId: {
            // Uses the platform's android.R.id.empty rather than the app's R, so the layout must
            // declare this view with the framework id. Each step stores its id before the lookup,
            // so any break leaves id naming the first view that was not found.
            id = android.R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, android.R.id.empty);
            if (empty == null) {
                break missingId;
            }
            id = R.id.m_card_view_wrapper;
            FrameLayout mCardViewWrapper = ViewBindings.findChildViewById(rootView, R.id.m_card_view_wrapper);
            if (mCardViewWrapper == null) {
                break missingId;
            }
            id = R.id.m_grid;
            RecyclerView mGrid = ViewBindings.findChildViewById(rootView, R.id.m_grid);
            if (mGrid == null) {
                break missingId;
            }
            return new MFragmentDownloadedIssuesBinding((FrameLayout) rootView, empty,
                    mCardViewWrapper, mGrid);
        }
        // Reached only through a break. For example, if the empty text and the wrapper exist but
        // the grid does not, id still holds R.id.m_grid and the message ends with its resource
        // name in package:type/entry form.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
