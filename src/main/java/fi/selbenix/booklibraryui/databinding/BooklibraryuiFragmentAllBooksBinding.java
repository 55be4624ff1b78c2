/*
 * Gives typed access to the all-books screen's views. Either inflate overload builds the view tree
 * from the layout and then calls bind. bind can also be called on a tree that is already inflated.
 * bind looks up each required view by id and passes them to the private constructor, so every
 * field is non-null and fixed once the object exists.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_all_books: the category segmented control and the
 * category list.
 */
public final class BooklibraryuiFragmentAllBooksBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BooklibraryuiLibrarySegmentedControlSegmentsBinding booklibrarySegmentedControl;

    @NonNull
    public final RecyclerView categoryListView;

    /**
     * Private, so bind is the only way to create an instance, and it passes only views whose
     * lookup succeeded.
     */
    private BooklibraryuiFragmentAllBooksBinding(@NonNull LinearLayout rootView, @NonNull BooklibraryuiLibrarySegmentedControlSegmentsBinding booklibrarySegmentedControl, @NonNull RecyclerView categoryListView) {
        this.rootView = rootView;
        this.booklibrarySegmentedControl = booklibrarySegmentedControl;
        this.categoryListView = categoryListView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentAllBooksBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root gets no layout params from a container. Use the
        // three-argument form when the parent is known.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentAllBooksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false still lets the inflater build layout params suited to parent,
        // while the add itself happens on the next line.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_all_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentAllBooksBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets any failed lookup jump to the error path with id still set to
        // the view that failed. For example, if category_list_view is absent, id holds
        // R.id.category_list_view and the message names that resource.
        missingId: {
            id = R.id.booklibrary_segmented_control;
            View booklibrarySegmentedControlView = ViewBindings.findChildViewById(rootView, id);
            if (booklibrarySegmentedControlView == null) {
                break missingId;
            }
            BooklibraryuiLibrarySegmentedControlSegmentsBinding booklibrarySegmentedControl = BooklibraryuiLibrarySegmentedControlSegmentsBinding.bind(booklibrarySegmentedControlView);

            id = R.id.category_list_view;
            RecyclerView categoryListView = ViewBindings.findChildViewById(rootView, id);
            if (categoryListView == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new BooklibraryuiFragmentAllBooksBinding((LinearLayout) rootView, booklibrarySegmentedControl, categoryListView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
