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
 * Holds the views of booklibraryui_spinner_dialog: a spinner with an optional title below it.
 */
public final class BooklibraryuiSpinnerDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView booklibraryuiModalSpinnerTitle;

    private BooklibraryuiSpinnerDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView booklibraryuiModalSpinnerTitle) {
        this.rootView = rootView;
        this.booklibraryuiModalSpinnerTitle = booklibraryuiModalSpinnerTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiSpinnerDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_spinner_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiSpinnerDialogBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.booklibraryui_modal_spinner_title;
            TextView booklibraryuiModalSpinnerTitle = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiModalSpinnerTitle == null) {
                break missingId;
            }

            return new BooklibraryuiSpinnerDialogBinding((LinearLayout) rootView, booklibraryuiModalSpinnerTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
