/*
 * Gives typed access to the composition screen: a RecyclerView plus included loading and error
 * views. inflate builds the tree from the layout and calls bind. bind resolves the three views in
 * order, stops at the first one it cannot find, and otherwise passes them to the private
 * constructor. The two includes are exposed as their own binding types, so their inner views are
 * reached through those objects.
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
 * Holds the views of booklibraryui_fragment_composition: the composition list and the loading and
 * error overlays.
 */
public final class BooklibraryuiFragmentCompositionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView booklibraryuiCompositionView;

    @NonNull
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiCompositionLoading;

    @NonNull
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError;

    /**
     * Private, so instances come only from bind, with all three views already resolved.
     */
    private BooklibraryuiFragmentCompositionBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView booklibraryuiCompositionView, @NonNull BooklibraryuiLoadingSpinnerBinding booklibraryuiCompositionLoading, @NonNull BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError) {
        this.rootView = rootView;
        this.booklibraryuiCompositionView = booklibraryuiCompositionView;
        this.booklibraryuiCompositionLoading = booklibraryuiCompositionLoading;
        this.booklibraryuiCompositionLoadingError = booklibraryuiCompositionLoadingError;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentCompositionBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root is inflated with no container layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentCompositionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater size the root for parent while leaving the
        // add to the next step.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_composition, parent, false);
        if (attachToParent) {
            // Runs before bind, so if bind throws, the root has already been added to parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentCompositionBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // findChildViewById searches under rootView, and its generic result is cast to
            // RecyclerView on assignment. A view with this id of another type throws
            // ClassCastException instead of the missing-view error.
            id = R.id.booklibraryui_composition_view;
            RecyclerView booklibraryuiCompositionView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCompositionView == null) {
                break missingId;
            }

            id = R.id.booklibraryui_composition_loading;
            View booklibraryuiCompositionLoadingView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCompositionLoadingView == null) {
                break missingId;
            }
            // The loading include is wrapped in its own binding so its inner views are typed too.
            BooklibraryuiLoadingSpinnerBinding booklibraryuiCompositionLoading = BooklibraryuiLoadingSpinnerBinding.bind(booklibraryuiCompositionLoadingView);

            id = R.id.booklibraryui_composition_loading_error;
            View booklibraryuiCompositionLoadingErrorView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCompositionLoadingErrorView == null) {
                break missingId;
            }
            // Same wrapping for the error overlay, the last lookup. If only it is absent, the
            // message names booklibraryui_composition_loading_error.
            BooklibraryuiLoadingErrorOverlayBinding booklibraryuiCompositionLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(booklibraryuiCompositionLoadingErrorView);

            // Requires the layout root to be a LinearLayout.
            return new BooklibraryuiFragmentCompositionBinding((LinearLayout) rootView, booklibraryuiCompositionView, booklibraryuiCompositionLoading, booklibraryuiCompositionLoadingError);
        }
        // Converts the id left by the failed step into its full resource name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
