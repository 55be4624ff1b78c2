/*
 * Binds the grid group separator layout to its LinearLayout root and a single TextView. inflate
 * creates the tree and calls bind, which looks up the text view and returns a holder only if it is
 * found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MRecyclerGridGroupSeparatorBinding {
    /**
     * Typed LinearLayout, so bind casts the root to that class; another root class throws
     * ClassCastException.
     */
    private final LinearLayout rootView;

    public final TextView mGroupSeparatorText;

    private MRecyclerGridGroupSeparatorBinding(LinearLayout rootView, TextView mGroupSeparatorText) {
        this.rootView = rootView;
        this.mGroupSeparatorText = mGroupSeparatorText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MRecyclerGridGroupSeparatorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MRecyclerGridGroupSeparatorBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root. A true flag with a null parent fails in addView
        // below.
        View root = inflater.inflate(R.layout.m_recycler_grid_group_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MRecyclerGridGroupSeparatorBinding bind(View rootView) {
        int id;
        missingId: {
            // This is the only required view, so a failed lookup always reports this id.
            id = R.id.m_group_separator_text;
            TextView mGroupSeparatorText = ViewBindings.findChildViewById(rootView, R.id.m_group_separator_text);
            if (mGroupSeparatorText == null) {
                break missingId;
            }

            return new MRecyclerGridGroupSeparatorBinding((LinearLayout) rootView,
                    mGroupSeparatorText);
        }
        // The resource name is resolved through the root's Resources in package:type/entry form
        // and appended to the message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
