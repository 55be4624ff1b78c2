/*
 * Wraps the loading-error overlay layout so callers can reach its retry button without their own
 * lookups: inflate produces the view tree, and bind resolves the one required child and casts the
 * root.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_loading_error_overlay: the error text and its retry button.
 */
public final class BooklibraryuiLoadingErrorOverlayBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button booklibraryuiLoadingErrorOverlayRetryButton;

    private BooklibraryuiLoadingErrorOverlayBinding(@NonNull LinearLayout rootView, @NonNull Button booklibraryuiLoadingErrorOverlayRetryButton) {
        this.rootView = rootView;
        this.booklibraryuiLoadingErrorOverlayRetryButton = booklibraryuiLoadingErrorOverlayRetryButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiLoadingErrorOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no container layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiLoadingErrorOverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false lets the inflater build layout params for the parent's
        // type; the explicit addView below does the attaching.
        View root = inflater.inflate(R.layout.booklibraryui_loading_error_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiLoadingErrorOverlayBinding bind(@NonNull View rootView) {
        int id;
        // Though only one view is required, the labeled-block pattern still applies: a null lookup
        // breaks out with id still set to the retry button's ID.
        missingId: {
            id = R.id.booklibraryui_loading_error_overlay_retry_button;
            Button booklibraryuiLoadingErrorOverlayRetryButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLoadingErrorOverlayRetryButton == null) {
                break missingId;
            }

            // The LinearLayout cast comes after the lookup, so a missing button is reported before
            // a wrong root type.
            return new BooklibraryuiLoadingErrorOverlayBinding((LinearLayout) rootView, booklibraryuiLoadingErrorOverlayRetryButton);
        }
        // getResourceName turns the numeric ID into its name so the NullPointerException message
        // says which view was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
