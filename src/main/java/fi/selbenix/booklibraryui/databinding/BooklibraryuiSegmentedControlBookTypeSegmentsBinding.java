package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import fi.selbenix.booklibraryui.R;

/**
 * Holds booklibraryui_segmented_control_book_type_segments: the group holding the book type buttons (segmentedControlButton*).
 */
public final class BooklibraryuiSegmentedControlBookTypeSegmentsBinding implements ViewBinding {
    @NonNull
    private final RadioGroup rootView;

    private BooklibraryuiSegmentedControlBookTypeSegmentsBinding(@NonNull RadioGroup rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public RadioGroup getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_segmented_control_book_type_segments, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiSegmentedControlBookTypeSegmentsBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new BooklibraryuiSegmentedControlBookTypeSegmentsBinding((RadioGroup) rootView);
    }
}
