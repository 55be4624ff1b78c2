/*
 * Gives typed access to the book-list screen. Its two children are both included layouts: a
 * book-type segmented control and a book list view. inflate builds the tree and calls bind. bind
 * finds each include by id, wraps it in its own binding class, and passes both wrappers to the
 * private constructor, so callers reach the inner views through these two fields.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_book_list: the book type segmented control and the book list.
 */
public final class BooklibraryuiFragmentBookListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BooklibraryuiSegmentedControlBookTypeSegmentsBinding fragmentLibraryBookType;

    @NonNull
    public final BooklibraryuiBookListViewBinding booklibraryBookListView;

    /**
     * Private, so bind is the only way to create an instance and both wrappers are always present.
     */
    private BooklibraryuiFragmentBookListBinding(@NonNull LinearLayout rootView, @NonNull BooklibraryuiSegmentedControlBookTypeSegmentsBinding fragmentLibraryBookType, @NonNull BooklibraryuiBookListViewBinding booklibraryBookListView) {
        this.rootView = rootView;
        this.fragmentLibraryBookType = fragmentLibraryBookType;
        this.booklibraryBookListView = booklibraryBookListView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentBookListBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent means the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentBookListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params for parent without
        // attaching the root yet.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_book_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentBookListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The id is set before each lookup so that a break leaves it naming the view that was
            // not found.
            id = R.id.fragment_library_book_type;
            View fragmentLibraryBookTypeView = ViewBindings.findChildViewById(rootView, id);
            if (fragmentLibraryBookTypeView == null) {
                break missingId;
            }
            // The include's root view is handed to its own binding class rather than stored raw.
            BooklibraryuiSegmentedControlBookTypeSegmentsBinding fragmentLibraryBookType = BooklibraryuiSegmentedControlBookTypeSegmentsBinding.bind(fragmentLibraryBookTypeView);

            id = R.id.booklibrary_book_list_view;
            View booklibraryBookListViewView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryBookListViewView == null) {
                break missingId;
            }
            // Same pattern as the segmented control. If this include is absent, the error names
            // booklibrary_book_list_view.
            BooklibraryuiBookListViewBinding booklibraryBookListView = BooklibraryuiBookListViewBinding.bind(booklibraryBookListViewView);

            // Requires the layout root to be a LinearLayout, otherwise ClassCastException.
            return new BooklibraryuiFragmentBookListBinding((LinearLayout) rootView, fragmentLibraryBookType, booklibraryBookListView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
