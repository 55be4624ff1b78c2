package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import fi.selbenix.booklibraryui.R;

/**
 * Holds booklibraryui_rate_book: the rating view, reached through its root.
 */
public final class BooklibraryuiRateBookBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private BooklibraryuiRateBookBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiRateBookBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_rate_book, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiRateBookBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new BooklibraryuiRateBookBinding((LinearLayout) rootView);
    }
}
