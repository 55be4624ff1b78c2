/*
 * Binds the springboard-tabs layout to its LinearLayout root and a single RecyclerView child.
 * inflate creates the tree and calls bind, which looks up the grid and throws if it is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MFragmentSpringboardTabsBinding {
    /**
     * The cast in bind requires the layout root to be a LinearLayout or a subclass.
     */
    private final LinearLayout rootView;

    public final RecyclerView mSpringboardGrid;

    private MFragmentSpringboardTabsBinding(LinearLayout rootView, RecyclerView mSpringboardGrid) {
        this.rootView = rootView;
        this.mSpringboardGrid = mSpringboardGrid;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MFragmentSpringboardTabsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentSpringboardTabsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attaching is deferred to the branch below, so a true flag needs a non-null parent.
        View root = inflater.inflate(R.layout.m_fragment_springboard_tabs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentSpringboardTabsBinding bind(View rootView) {
        int id;
        missingId: {
            // With one required view this id is also the only value the error path can report.
            id = R.id.m_springboard_grid;
            RecyclerView mSpringboardGrid = ViewBindings.findChildViewById(rootView, R.id.m_springboard_grid);
            if (mSpringboardGrid == null) {
                break missingId;
            }

            return new MFragmentSpringboardTabsBinding((LinearLayout) rootView, mSpringboardGrid);
        }
        // The message is built from the resource name in package:type/entry form, not from the
        // numeric id.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
