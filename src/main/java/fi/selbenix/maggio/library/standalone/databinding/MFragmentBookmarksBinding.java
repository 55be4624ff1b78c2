/*
 * Binds the bookmarks fragment layout: a FrameLayout root holding a text view, a FrameLayout
 * wrapper and a RecyclerView, all required. bind finds them in that order and throws with the
 * first missing view's resource name. The inflate methods build the layout detached, attach it to
 * a parent on request, and bind the inflated root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MFragmentBookmarksBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found under the framework ID android.R.id.empty rather than an ID from this module's R
     * class, so the layout must declare it with the android namespace.
     */
    @NonNull 
    public final TextView empty;

    @NonNull
    public final FrameLayout mCardViewWrapper;

    @NonNull
    public final RecyclerView mGrid;

    private MFragmentBookmarksBinding(@NonNull FrameLayout rootView, 
                                      @NonNull TextView empty, 
                                      @NonNull FrameLayout mCardViewWrapper, 
                                      @NonNull RecyclerView mGrid) {
        this.rootView = rootView;
        this.empty = empty;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mGrid = mGrid;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentBookmarksBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // If this view is absent, getResourceName reports it as android:id/empty, under the
            // framework's package instead of this app's.
            id = android.R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.m_card_view_wrapper;
            FrameLayout mCardViewWrapper = ViewBindings.findChildViewById(rootView, id);
            if (mCardViewWrapper == null) {
                break missingId;
            }

            id = R.id.m_grid;
            RecyclerView mGrid = ViewBindings.findChildViewById(rootView, id);
            if (mGrid == null) {
                break missingId;
            }

            // The root is cast only after all three children are found; a root that is not a
            // FrameLayout then throws ClassCastException.
            return new MFragmentBookmarksBinding((FrameLayout) rootView, empty, mCardViewWrapper, mGrid);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater, 
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_fragment_bookmarks, parent, false);
        // Requires a non-null parent when attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
