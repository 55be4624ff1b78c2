/*
 * Binds the editorial picks group layout, whose root is a custom EditorialPicksGroupView
 * containing one required GridLayout. bind casts the root to that view type, so getRoot hands
 * callers the custom view directly. inflate builds the layout detached, adds it to a parent if
 * asked, and then binds it.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView;

import androidx.viewbinding.ViewBindings;

public final class MEditorialPicksGroupBinding implements ViewBinding {
    @NonNull
    private final EditorialPicksGroupView rootView;

    @NonNull 
    public final GridLayout mEditorialPicksGroupGrid;

    private MEditorialPicksGroupBinding(@NonNull EditorialPicksGroupView rootView, 
                                        @NonNull GridLayout mEditorialPicksGroupGrid) {
        this.rootView = rootView;
        this.mEditorialPicksGroupGrid = mEditorialPicksGroupGrid;
    }

    @NonNull
    @Override
    public EditorialPicksGroupView getRoot() {
        return rootView;
    }

    @NonNull
    public static MEditorialPicksGroupBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.m_editorial_picks_group_grid;
            GridLayout mEditorialPicksGroupGrid = ViewBindings.findChildViewById(rootView, id);
            if (mEditorialPicksGroupGrid == null) {
                break missingId;
            }

            // The GridLayout is checked first, so a missing grid reports its name even when the
            // root also has the wrong type.
            return new MEditorialPicksGroupBinding((EditorialPicksGroupView) rootView, mEditorialPicksGroupGrid);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater, 
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached; the parent, if given, only supplies layout parameters.
        View root = inflater.inflate(R.layout.m_editorial_picks_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
