/*
 * Gives typed access to the library screen: a book-type segmented control, a filter selector, the
 * book list with its empty text, and a delete bar with its count label and three buttons. inflate
 * builds the tree from the layout and calls bind. bind resolves nine views in order and passes
 * them with the root to the private constructor. The two included layouts are stored as their own
 * binding types, and the rest are stored as plain widgets.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_library: the filter controls (segmented control or
 * list selector), the book grid with its empty text and the bar shown while deleting items.
 */
public final class BooklibraryuiFragmentLibraryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BooklibraryuiSegmentedControlBookTypeSegmentsBinding booklibraryuiLibraryBookType;

    /**
     * Held as a plain LinearLayout, not a binding, so its children are not typed through this
     * object.
     */
    @NonNull
    public final LinearLayout booklibraryuiLibraryFilterSelector;

    @NonNull
    public final BooklibraryuiBookListViewBinding booklibraryuiLibraryBookList;

    @NonNull
    public final TextView booklibraryuiLibraryEmpty;

    /**
     * Container for the delete controls; the count label and three buttons below are found
     * separately, not through this field.
     */
    @NonNull
    public final LinearLayout booklibraryuiLibraryDeleteBar;

    @NonNull
    public final Button booklibraryuiLibraryCancelButton;

    @NonNull
    public final TextView booklibraryuiLibrarySelectedCount;

    @NonNull
    public final Button booklibraryuiLibrarySelectAllButton;

    @NonNull
    public final Button booklibraryuiLibraryDeleteButton;

    /**
     * Private, so bind is the only creator and every argument has passed its null check.
     */
    private BooklibraryuiFragmentLibraryBinding(@NonNull LinearLayout rootView, @NonNull BooklibraryuiSegmentedControlBookTypeSegmentsBinding booklibraryuiLibraryBookType, @NonNull LinearLayout booklibraryuiLibraryFilterSelector, @NonNull BooklibraryuiBookListViewBinding booklibraryuiLibraryBookList, @NonNull TextView booklibraryuiLibraryEmpty, @NonNull LinearLayout booklibraryuiLibraryDeleteBar, @NonNull Button booklibraryuiLibraryCancelButton, @NonNull TextView booklibraryuiLibrarySelectedCount, @NonNull Button booklibraryuiLibrarySelectAllButton, @NonNull Button booklibraryuiLibraryDeleteButton) {
        this.rootView = rootView;
        this.booklibraryuiLibraryBookType = booklibraryuiLibraryBookType;
        this.booklibraryuiLibraryFilterSelector = booklibraryuiLibraryFilterSelector;
        this.booklibraryuiLibraryBookList = booklibraryuiLibraryBookList;
        this.booklibraryuiLibraryEmpty = booklibraryuiLibraryEmpty;
        this.booklibraryuiLibraryDeleteBar = booklibraryuiLibraryDeleteBar;
        this.booklibraryuiLibraryCancelButton = booklibraryuiLibraryCancelButton;
        this.booklibraryuiLibrarySelectedCount = booklibraryuiLibrarySelectedCount;
        this.booklibraryuiLibrarySelectAllButton = booklibraryuiLibrarySelectAllButton;
        this.booklibraryuiLibraryDeleteButton = booklibraryuiLibraryDeleteButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the root has no container layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when attachToParent is true. A
     * true flag with a null parent throws NullPointerException at the add.
     */
    @NonNull
    public static BooklibraryuiFragmentLibraryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_fragment_library, parent, false);
        if (attachToParent) {
            // Happens before bind, so a bind failure leaves the root already attached to parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves each required view under rootView in a fixed order. The first one missing is named
     * in the exception, and later ones are not checked.
     */
    @NonNull
    public static BooklibraryuiFragmentLibraryBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this labelled block skips the constructor call and reaches the throw
        // with id still naming the view that failed.
        missingId: {
            id = R.id.booklibraryui_library_book_type;
            // This local holds the raw include root and shares the field's name. The binding built
            // from it goes into binding_booklibraryuiLibraryBookType below.
            View booklibraryuiLibraryBookType = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryBookType == null) {
                break missingId;
            }
            // Wraps the include root in its own binding class; this wrapper, not the raw view, is
            // what the constructor receives.
            BooklibraryuiSegmentedControlBookTypeSegmentsBinding binding_booklibraryuiLibraryBookType = BooklibraryuiSegmentedControlBookTypeSegmentsBinding.bind(booklibraryuiLibraryBookType);

            id = R.id.booklibraryui_library_filter_selector;
            LinearLayout booklibraryuiLibraryFilterSelector = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryFilterSelector == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_book_list;
            View booklibraryuiLibraryBookList = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryBookList == null) {
                break missingId;
            }
            // Same split as the book type: the raw view is only used to build this wrapper.
            BooklibraryuiBookListViewBinding binding_booklibraryuiLibraryBookList = BooklibraryuiBookListViewBinding.bind(booklibraryuiLibraryBookList);

            id = R.id.booklibraryui_library_empty;
            TextView booklibraryuiLibraryEmpty = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryEmpty == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_delete_bar;
            LinearLayout booklibraryuiLibraryDeleteBar = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryDeleteBar == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_cancel_button;
            // The generic lookup is cast to Button on assignment, so a view with this id of
            // another type throws ClassCastException.
            Button booklibraryuiLibraryCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryCancelButton == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_selected_count;
            TextView booklibraryuiLibrarySelectedCount = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibrarySelectedCount == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_select_all_button;
            Button booklibraryuiLibrarySelectAllButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibrarySelectAllButton == null) {
                break missingId;
            }

            id = R.id.booklibraryui_library_delete_button;
            Button booklibraryuiLibraryDeleteButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryDeleteButton == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root. Argument order must match the constructor,
            // with the two wrappers in the second and fourth positions.
            return new BooklibraryuiFragmentLibraryBinding((LinearLayout) rootView, binding_booklibraryuiLibraryBookType, booklibraryuiLibraryFilterSelector, binding_booklibraryuiLibraryBookList, booklibraryuiLibraryEmpty, booklibraryuiLibraryDeleteBar, booklibraryuiLibraryCancelButton, booklibraryuiLibrarySelectedCount, booklibraryuiLibrarySelectAllButton, booklibraryuiLibraryDeleteButton);
        }
        // Maps the numeric id to its full resource name. For example, a missing delete button
        // gives a message naming booklibraryui_library_delete_button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
