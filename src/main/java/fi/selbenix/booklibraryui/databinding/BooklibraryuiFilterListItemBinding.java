/*
 * Binds one filter row: inflate builds the layout and passes its root to bind, which finds three
 * child views by id and hands them with the LinearLayout root to the private constructor.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_filter_list_item: the selection mark, name and item count of one
 * filter row.
 */
public final class BooklibraryuiFilterListItemBinding implements ViewBinding {
    /**
     * bind casts the root to LinearLayout, so another top-level type throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView booklibraryuiFilterListItemCheck;

    @NonNull
    public final TextView booklibraryuiFilterListItemTitle;

    @NonNull
    public final TextView booklibraryuiFilterListItemCount;

    /**
     * Private; only bind calls it, after all three lookups returned non-null.
     */
    private BooklibraryuiFilterListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView booklibraryuiFilterListItemCheck, @NonNull TextView booklibraryuiFilterListItemTitle, @NonNull TextView booklibraryuiFilterListItemCount) {
        this.rootView = rootView;
        this.booklibraryuiFilterListItemCheck = booklibraryuiFilterListItemCheck;
        this.booklibraryuiFilterListItemTitle = booklibraryuiFilterListItemTitle;
        this.booklibraryuiFilterListItemCount = booklibraryuiFilterListItemCount;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFilterListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves the row unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BooklibraryuiFilterListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here; attaching, when asked, is the addView below,
        // which throws NullPointerException if attachToParent is true and parent is null.
        View root = inflater.inflate(R.layout.booklibraryui_filter_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Finds the check, title and count views under rootView in that order; the first one missing
     * ends the search and is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFilterListItemBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labelled block with id still set to that view's
        // id; success returns inside it.
        missingId: {
            id = R.id.booklibraryui_filter_list_item_check;
            // A null result means no view with this id under rootView; a view of another type
            // throws ClassCastException on this assignment instead.
            ImageView booklibraryuiFilterListItemCheck = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiFilterListItemCheck == null) {
                break missingId;
            }

            id = R.id.booklibraryui_filter_list_item_title;
            TextView booklibraryuiFilterListItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiFilterListItemTitle == null) {
                break missingId;
            }

            id = R.id.booklibraryui_filter_list_item_count;
            TextView booklibraryuiFilterListItemCount = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiFilterListItemCount == null) {
                break missingId;
            }

            return new BooklibraryuiFilterListItemBinding((LinearLayout) rootView, booklibraryuiFilterListItemCheck, booklibraryuiFilterListItemTitle, booklibraryuiFilterListItemCount);
        }
        // Example: if only the count view is missing, both earlier lookups succeed and the message
        // names R.id.booklibraryui_filter_list_item_count by its package:id/entry resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
