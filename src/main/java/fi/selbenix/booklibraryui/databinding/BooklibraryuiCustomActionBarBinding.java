package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import fi.selbenix.booklibraryui.R;

/**
 * Holds booklibraryui_custom_action_bar: the bar container the action bar contents are placed in.
 */
public final class BooklibraryuiCustomActionBarBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private BooklibraryuiCustomActionBarBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiCustomActionBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiCustomActionBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_custom_action_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiCustomActionBarBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new BooklibraryuiCustomActionBarBinding((FrameLayout) rootView);
    }
}
