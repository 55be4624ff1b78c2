package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_filter: the list of filters to pick from.
 */
public final class BooklibraryuiFragmentFilterBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final RecyclerView booklibraryuiFilterList;

    private BooklibraryuiFragmentFilterBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView booklibraryuiFilterList) {
        this.rootView = rootView;
        this.booklibraryuiFilterList = booklibraryuiFilterList;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_fragment_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentFilterBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.booklibraryui_filter_list;
            RecyclerView booklibraryuiFilterList = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiFilterList == null) {
                break missingId;
            }

            return new BooklibraryuiFragmentFilterBinding((FrameLayout) rootView, booklibraryuiFilterList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
