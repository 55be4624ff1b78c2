/*
 * Binds the search screen layout to typed fields: inflate builds the view tree and hands its root
 * to bind, which looks up each child by ID and stores it in a final field. Callers then reach the
 * child views through these fields and the root through getRoot.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_search: the query field, the results grid, the spinner and the no-results or failure message.
 */
public final class BooklibraryuiFragmentSearchBinding implements ViewBinding {
    /**
     * Same object bind received; getRoot returns it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText booklibraryuiSearchField;

    @NonNull
    public final RecyclerView booklibraryuiSearchResults;

    @NonNull
    public final ProgressBar booklibraryuiSearchLoading;

    @NonNull
    public final TextView booklibraryuiSearchMessage;

    private BooklibraryuiFragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull EditText booklibraryuiSearchField, @NonNull RecyclerView booklibraryuiSearchResults, @NonNull ProgressBar booklibraryuiSearchLoading, @NonNull TextView booklibraryuiSearchMessage) {
        this.rootView = rootView;
        this.booklibraryuiSearchField = booklibraryuiSearchField;
        this.booklibraryuiSearchResults = booklibraryuiSearchResults;
        this.booklibraryuiSearchLoading = booklibraryuiSearchLoading;
        this.booklibraryuiSearchMessage = booklibraryuiSearchMessage;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent, leaving the root detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BooklibraryuiFragmentSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent, when given, only supplies layout params here; attaching happens separately, so
        // attachToParent true with a null parent fails with NullPointerException at addView.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BooklibraryuiFragmentSearchBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that a break leaves it holding the ID of the view
        // that was not found.
        int id;
        // Lookups run in field order and stop at the first null: with both the field and the
        // results list missing, only booklibraryui_search_field is named.
        missingId: {
            id = R.id.booklibraryui_search_field;
            EditText booklibraryuiSearchField = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiSearchField == null) {
                break missingId;
            }

            id = R.id.booklibraryui_search_results;
            RecyclerView booklibraryuiSearchResults = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiSearchResults == null) {
                break missingId;
            }

            id = R.id.booklibraryui_search_loading;
            ProgressBar booklibraryuiSearchLoading = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiSearchLoading == null) {
                break missingId;
            }

            id = R.id.booklibraryui_search_message;
            TextView booklibraryuiSearchMessage = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiSearchMessage == null) {
                break missingId;
            }

            // Reached only when all four views exist; the cast then throws ClassCastException if
            // the root is not a LinearLayout.
            return new BooklibraryuiFragmentSearchBinding((LinearLayout) rootView, booklibraryuiSearchField, booklibraryuiSearchResults, booklibraryuiSearchLoading, booklibraryuiSearchMessage);
        }
        // getResourceName gives the readable ID name for the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
