/*
 * Gives typed access to a row of two detail pairs: a left and a right LinearLayout, each with a
 * title and a description TextView. inflate builds booklibraryui_book_detail_item, optionally adds
 * it to a parent, and calls bind. bind finds the six views by id under the root in left-then-right
 * order and constructs the binding only if all are present, so every public field is non-null. The
 * root itself is cast to LinearLayout.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_book_detail_item: one row of two title/value detail pairs.
 */
public final class BooklibraryuiBookDetailItemBinding implements ViewBinding {
    /**
     * Typed LinearLayout by the cast at the end of bind; returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bookDetailContainerLeft;

    @NonNull
    public final TextView bookDetailLeftTitle;

    @NonNull
    public final TextView bookDetailLeftDescription;

    @NonNull
    public final LinearLayout bookDetailContainerRight;

    @NonNull
    public final TextView bookDetailRightTitle;

    @NonNull
    public final TextView bookDetailRightDescription;

    /**
     * Private; bind calls it only once all six views are found.
     */
    private BooklibraryuiBookDetailItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bookDetailContainerLeft, @NonNull TextView bookDetailLeftTitle, @NonNull TextView bookDetailLeftDescription, @NonNull LinearLayout bookDetailContainerRight, @NonNull TextView bookDetailRightTitle, @NonNull TextView bookDetailRightDescription) {
        this.rootView = rootView;
        this.bookDetailContainerLeft = bookDetailContainerLeft;
        this.bookDetailLeftTitle = bookDetailLeftTitle;
        this.bookDetailLeftDescription = bookDetailLeftDescription;
        this.bookDetailContainerRight = bookDetailContainerRight;
        this.bookDetailRightTitle = bookDetailRightTitle;
        this.bookDetailRightDescription = bookDetailRightDescription;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's layout_ attributes from the XML are ignored.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiBookDetailItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for layout params; attaching is done on the next lines, and only
        // when asked.
        View root = inflater.inflate(R.layout.booklibraryui_book_detail_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiBookDetailItemBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The left-side views are checked first, so if one left and one right view are both
            // missing, the left one is named.
            id = R.id.book_detail_container_left;
            // Searches below rootView; a view of another class under this id throws
            // ClassCastException here instead of reaching the missing-view message.
            LinearLayout bookDetailContainerLeft = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailContainerLeft == null) {
                break missingId;
            }

            id = R.id.book_detail_left_title;
            TextView bookDetailLeftTitle = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailLeftTitle == null) {
                break missingId;
            }

            id = R.id.book_detail_left_description;
            TextView bookDetailLeftDescription = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailLeftDescription == null) {
                break missingId;
            }

            id = R.id.book_detail_container_right;
            LinearLayout bookDetailContainerRight = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailContainerRight == null) {
                break missingId;
            }

            id = R.id.book_detail_right_title;
            TextView bookDetailRightTitle = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailRightTitle == null) {
                break missingId;
            }

            id = R.id.book_detail_right_description;
            TextView bookDetailRightDescription = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailRightDescription == null) {
                break missingId;
            }

            // The cast runs after all lookups, so a root that is not a LinearLayout fails with
            // ClassCastException only when every child was found.
            return new BooklibraryuiBookDetailItemBinding((LinearLayout) rootView, bookDetailContainerLeft, bookDetailLeftTitle, bookDetailLeftDescription, bookDetailContainerRight, bookDetailRightTitle, bookDetailRightDescription);
        }
        // The id left by the failed step is turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
