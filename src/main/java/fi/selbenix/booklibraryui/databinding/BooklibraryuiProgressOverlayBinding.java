package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_progress_overlay: the reading/listening progress text shown over a
 * cover.
 */
public final class BooklibraryuiProgressOverlayBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView booklibraryuiProgressOverlayText;

    private BooklibraryuiProgressOverlayBinding(@NonNull FrameLayout rootView, @NonNull TextView booklibraryuiProgressOverlayText) {
        this.rootView = rootView;
        this.booklibraryuiProgressOverlayText = booklibraryuiProgressOverlayText;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiProgressOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiProgressOverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_progress_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiProgressOverlayBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.booklibraryui_progress_overlay_text;
            TextView booklibraryuiProgressOverlayText = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiProgressOverlayText == null) {
                break missingId;
            }

            return new BooklibraryuiProgressOverlayBinding((FrameLayout) rootView, booklibraryuiProgressOverlayText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
