/*
 * Binds one table-of-contents row. inflate builds the layout and passes its LinearLayout root to
 * bind, which finds the page-number and title text views by id and keeps them with the root in one
 * holder. A missing child makes bind throw a NullPointerException naming the first id not found,
 * and the page-number label is checked before the title label.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MTocEntryBinding implements ViewBinding {
    private final @NonNull LinearLayout rootView;

    public final @NonNull TextView mTocEntryPageNumberLabel;

    public final @NonNull TextView mTocEntryTitleLabel;

    private MTocEntryBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mTocEntryPageNumberLabel, @NonNull TextView mTocEntryTitleLabel) {
        this.rootView = rootView;
        this.mTocEntryPageNumberLabel = mTocEntryPageNumberLabel;
        this.mTocEntryTitleLabel = mTocEntryTitleLabel;
    }

    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    public static @NonNull MTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation. The view is added by hand when
     * attachToParent is true, which requires a non-null parent.
     */
    public static @NonNull MTocEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_toc_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is set before each lookup, so a break leaves it holding the id of the view that was not
     * found.
     */
    public static @NonNull MTocEntryBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            id = R.id.m_toc_entry_page_number_label;
            TextView mTocEntryPageNumberLabel = ViewBindings.findChildViewById(rootView, id);
            if (mTocEntryPageNumberLabel == null) {
                break missingId;
            }

            id = R.id.m_toc_entry_title_label;
            TextView mTocEntryTitleLabel = ViewBindings.findChildViewById(rootView, id);
            if (mTocEntryTitleLabel == null) {
                break missingId;
            }

            // The root is cast only after both children are found. A root of the wrong type
            // therefore surfaces here as a ClassCastException, not as the missing-view error.
            return new MTocEntryBinding((LinearLayout) rootView, mTocEntryPageNumberLabel,
                    mTocEntryTitleLabel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
